/*
 * Keeps a business's product categories in sync between the local category table, the network
 * service and the shared repository state flows. Loading shows stored rows first, then emits the
 * network result and writes it back to the table. Create, update and delete go to the network
 * first. On success they patch the repository's current list in memory and apply the same change
 * to the table. Selection and edit state are forwarded to the repository, so any holder of that
 * repository sees the same values.
 */
package com.seldaro.commerce.feature.inventory.productCategory.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.inventory.productCategory.network.ProductCategoryNetwork
import com.seldaro.commerce.feature.inventory.productCategory.repository.ProductCategoryRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.productCategory.model.ProductCategory
import com.seldaro.core.feature.productCategory.network.CreateProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.DeleteProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.RetrieveProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.UpdateProductCategoryRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.inventory.product_category.ProductCategoryDatabaseTable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * The repository defaults to the instance in the Koin root scope. The business id is used for the
 * request and storage lookups in retrieve, create and update.
 */
class ProductCategoryViewModel(val repository: ProductCategoryRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get(),
                               val business: Business) : AppViewModel() {
    /**
     * The selected store is read when each create or update request is built, so a store switch
     * affects only later requests.
     */
    private val storeRepository : BusinessStoreRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    
    /**
     * Only the two retrieve methods write a message here, and their success paths reset it to
     * null.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    
    fun clearError() {
        _error.value = null
    }

    /**
     * These getters read the repository on every access, so the ViewModel holds no copy of the
     * lists.
     */
    val allCategory: StateFlow<List<ProductCategory>> get() = repository.allCategory
    val selectedBannerCategory: StateFlow<ProductCategory?> get() = repository.selectedBannerCategory
    val editCategory: StateFlow<ProductCategory?> get() = repository.editCategory
    /**
     * Passing null clears the banner selection. The emit runs in a launched coroutine, so the flow
     * changes after this call returns.
     */
    fun selectCategory(category: ProductCategory?) {
        scope.launch {
            repository.emitSelectedBannerCategoryState(category)
        }
    }
    fun setEditCategory(category: ProductCategory){
        scope.launch {
            repository.emitEditCategoryState(category)
        }
    }

    /**
     * The table lookup is callback based, and the emit happens in a new coroutine once the row is
     * read.
     */
    fun setSelectedCategory(id: String){
        ProductCategoryDatabaseTable().find(id){ data ->
            scope.launch {
                repository.emitSelectedBannerCategoryState(data)
            }
        }
    }

    fun loadProducts(category: ProductCategory){

    }
    
    /**
     * Cached rows are emitted before the request goes out, so the UI has data while the network
     * call runs. Both sources go through emitCategoryLiveData, so the flow holds whichever
     * emission lands last.
     */
    fun retrieve() {
        loadFromStorage()
        val request = RetrieveProductCategoryRequest(business.id)
        scope.launch {
            ProductCategoryNetwork.shared().retrieve(request) { response ->
                if (response?.payload != null) {
                    _error.value = null
                    scope.launch {
                        repository.emitCategoryLiveData(response.payload)
                    }
                    // stopLoading waits for the insert to finish, so the loader stays up until
                    // storage matches the emitted list.
                    ProductCategoryDatabaseTable().insert(response.payload){
                        stopLoading()
                    }
                } else {
                    SeldaroLogger.e("ProductCategoryViewModel", "retrieve: null response or payload")
                    _error.value = "Failed to load categories"
                    // On failure the stored rows emitted earlier stay in the flow, and only the
                    // error message is added.
                    stopLoading()
                }
            }
        }
    }

    private fun loadFromStorageForBusiness(id: String) {
        ProductCategoryDatabaseTable().retrieve(id) { data ->
            scope.launch {
                repository.emitCategoryLiveData(data)
            }
        }

    }
    
    /**
     * Retrieves product categories for a specific business ID (not the current business instance)
     */
    fun retrieveForBusiness(id: String) {
        // First load from storage
        loadFromStorageForBusiness(id)
        
        // Then try to fetch from network
        val request = RetrieveProductCategoryRequest(id)
        scope.launch {
            ProductCategoryNetwork.shared().retrieve(request) { response ->
                if (response?.payload != null) {
                    _error.value = null
                    scope.launch {
                        repository.emitCategoryLiveData(response.payload)
                    }
                    ProductCategoryDatabaseTable().insert(response.payload) { }
                } else {
                    SeldaroLogger.e("ProductCategoryViewModel", "retrieveForBusiness: null response or payload")
                    _error.value = "Failed to load categories"
                }
            }
        }
    }

    private fun loadFromStorage() {
        ProductCategoryDatabaseTable().retrieve(business.id) { data ->
            scope.launch {
                repository.emitCategoryLiveData(data)
            }
        }
    }

    /**
     * On success the payload is appended to the current list, so [A, B] plus a new C becomes [A,
     * B, C] without refetching.
     */
    fun createNewCategory(name: String, completion: (Boolean) -> Unit) {
        val request = CreateProductCategoryRequest(
            name = name,
            businessId = business.id,
            businessStoreId = storeRepository.selectedStore.value.id,
            userId = AuthHandler.shared().userId
        )

        startLoading()
        scope.launch {
            ProductCategoryNetwork.shared().create(request) { response ->
                stopLoading() // Hide loader before callback
                if (response?.payload != null) {
                    scope.launch {
                        // Copy the current list and append the new category
                        val currentList = repository.allCategory.value.toMutableList()
                        currentList.add(response.payload)
                        repository.emitCategoryLiveData(currentList)
                        ProductCategoryDatabaseTable().insert(response.payload)
                        // completion runs inside the launched coroutine after the emit and insert,
                        // so callers see the updated flow.
                        completion(true)
                    }
                } else {
                    SeldaroLogger.e("ProductCategoryViewModel", "createNewCategory: null response or payload")
                    completion(false)
                }
            }
        }
    }

    /**
     * The category whose id matches the payload is replaced in place. For example, [A(1), B(2)]
     * with a payload of id 2 becomes [A(1), B'(2)] in the same order.
     */
    fun updateCategory(name: String, id: String, completion: (Boolean) -> Unit) {
        val request = UpdateProductCategoryRequest(
            name = name,
            id = id,
            businessId = business.id,
            businessStoreId = storeRepository.selectedStore.value.id,
            userId = AuthHandler.shared().userId
        )

        startLoading()
        scope.launch {
            ProductCategoryNetwork.shared().update(request) { response ->
                stopLoading() // Hide loader before callback
                if (response?.payload != null) {
                    scope.launch {
                        val updatedCategory = response.payload
                        // Build a new list with the matching category replaced
                        val updatedList = repository.allCategory.value.map {
                            // If no id matches, the list is re-emitted unchanged, but the payload
                            // is still inserted into the table.
                            if (it.id == updatedCategory.id) updatedCategory else it
                        }
                        repository.emitCategoryLiveData(updatedList)
                        ProductCategoryDatabaseTable().insert(updatedCategory)
                        completion(true)
                    }
                } else {
                    SeldaroLogger.e("ProductCategoryViewModel", "updateCategory: null response or payload")
                    completion(false)
                }
            }
        }
    }

    /**
     * The request carries only the id. The business and store come from the server side.
     */
    fun deleteCategory(id: String, completion: (Boolean) -> Unit) {
        val request = DeleteProductCategoryRequest(
            id = id
        )

        startLoading()
        scope.launch {
            ProductCategoryNetwork.shared().delete(request) { response ->
                stopLoading() // Hide loader before callback
                // Only an exact "SUCCESS" status counts. A null response or any other status goes
                // to the failure branch.
                if (response?.status == "SUCCESS") {
                    scope.launch {
                        // Build a new list without the deleted category
                        val updatedList = repository.allCategory.value.filter { it.id != id }
                        repository.emitCategoryLiveData(updatedList)
                        ProductCategoryDatabaseTable().delete(id)
                        completion(true)
                    }
                } else {
                    SeldaroLogger.e("ProductCategoryViewModel", "deleteCategory: null response or failed status")
                    completion(false)
                }
            }
        }
    }


}
