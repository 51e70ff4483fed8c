/*
 * Keeps a business's product sub-categories in step across a local database table, a network
 * service and the state flows held by the shared repository. Screens read the repository's
 * StateFlows through the getters. fetchAll first replays cached rows and then emits server data.
 * Create, update and delete each send one request, start loading before it and stop loading in its
 * callback, and on success rebuild the full in-memory list before writing the single row to the
 * table. Creating needs the category repository to already hold a selected banner category.
 */
package com.seldaro.commerce.feature.inventory.productSubCategory.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.commerce.feature.inventory.productCategory.repository.ProductCategoryRepository
import com.seldaro.commerce.feature.inventory.productSubCategory.network.ProductSubCategoryNetwork
import com.seldaro.commerce.feature.inventory.productSubCategory.repository.ProductSubCategoryRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.inventory.network.DeleteSubCategoryRequest
import com.seldaro.core.feature.productCategory.model.ProductCategory
import com.seldaro.core.feature.productSubCategory.model.ProductSubCategory
import com.seldaro.core.feature.productSubCategory.network.CreateProductSubCategoryRequest
import com.seldaro.core.feature.productSubCategory.network.RetrieveProductSubCategoryRequest
import com.seldaro.core.feature.productSubCategory.network.UpdateProductSubCategoryRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.inventory.product_sub_category.ProductSubCategoryDatabaseTable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * business.id is used both as the key for cached table rows and as the seller on every create and
 * update request.
 */
class ProductSubCategoryViewModel(val business: Business): AppViewModel() {

    /**
     * Both repositories are resolved from Koin's root scope when the view model is constructed, so
     * Koin must already be started by then.
     */
    private val repository: ProductSubCategoryRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    private val categoryRepository: ProductCategoryRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    fun getAllSubCategory(): StateFlow<List<ProductSubCategory>> = repository.allSubCategory
    fun getAllSubCategoryForCategory(): StateFlow<List<ProductSubCategory>> = repository.allSubCategoryForCategory
    fun getSelectedBannerSubCategory(): StateFlow<ProductSubCategory?> = repository.selectedBannerSubCategory
    fun getEditSubCategory(): StateFlow<ProductSubCategory?> = repository.editSubCategory

    fun setEditSubCategory(value: ProductSubCategory?) {
        repository.setEditSubCategory(value)
    }

    fun setSelectedSubCategory(value: ProductSubCategory?) {
        repository.setSelectedSubCategory(value)
    }

    /**
     * Load all sub-categories from the local database cache.
     */
    private fun loadFromStorage() {
        // The table callback does not emit directly; it launches the emission on scope.
        ProductSubCategoryDatabaseTable().retrieve(business.id) { allSubCategories ->
            scope.launch {
                repository.emitSubCategoryLiveData(allSubCategories)
            }
        }
    }

    /**
     * Load product sub-categories belonging to a specific category from DB.
     */
    fun loadForCategoryStorage(id: String) {
        // An empty id skips the lookup, so the category-specific flow keeps whatever it last held.
        if (id.isNotEmpty()) {
            ProductSubCategoryDatabaseTable().find(id) { list ->
                scope.launch {
                    repository.emitAllSubCategoryForCategoryState(list)
                }
            }
        }
    }

    /**
     * Fetch all sub-categories for the business.
     * Emits cached data first, then updates with server data once the API responds
     * and stores a non-empty result in the local database.
     */
    fun fetchAll() {
        // loadFromStorage is not awaited, so the cached emission and the server emission are
        // launched independently of each other.
        loadFromStorage()

        val request = RetrieveProductSubCategoryRequest(business.id)
        startLoading()
        scope.launch {
            ProductSubCategoryNetwork.shared().retrieve(request) { response ->
                stopLoading()
                val payload = response?.payload
                scope.launch {
                    // A non-null empty payload is still emitted and clears the in-memory list.
                    if (payload != null) {
                        repository.emitSubCategoryLiveData(payload)
                    } else {
                        SeldaroLogger.e(TAG, "fetchAll: null response or payload")
                    }
                }
                // An empty payload is not written to the table, so old cached rows remain and are
                // replayed by the next fetchAll.
                if (payload != null && payload.isNotEmpty()) {
                    ProductSubCategoryDatabaseTable().insert(payload) { }
                }
            }
        }
    }

    /**
     * The user id is read from AuthHandler each time a request is built, not stored on the view
     * model.
     */
    internal fun buildCreateRequest(name: String, category: ProductCategory): CreateProductSubCategoryRequest {
        return CreateProductSubCategoryRequest(
            name = name,
            productCategoryId = category.id,
            seller = business.id,
            userId = AuthHandler.shared().getUserId()
        )
    }

    internal fun buildUpdateRequest(
        name: String,
        id: String,
        category: ProductCategory
    ): UpdateProductSubCategoryRequest {
        return UpdateProductSubCategoryRequest(
            name = name,
            id = id,
            productCategoryId = category.id,
            seller = business.id,
            userId = AuthHandler.shared().getUserId()
        )
    }

    /**
     * Create a new sub-category under the currently selected category.
     * Sends it to the server; on success updates the in-memory list
     * and local database cache.
     */
    fun createNewSubCategory(name: String, completion: (Boolean) -> Unit) {
        // If no category is selected, or its id is empty, the method returns without loading and
        // without calling completion.
        val selectedCategory = categoryRepository.selectedBannerCategory.value ?: return
        if (selectedCategory.id.isNotEmpty()) {
            val request = buildCreateRequest(name, selectedCategory)
            startLoading()
            scope.launch {
                ProductSubCategoryNetwork.shared().create(request) { response ->
                    stopLoading()
                    val created = response?.payload
                    if (created != null) {
                        scope.launch {
                            // The new item is appended to a copy of the current list without
                            // checking ids. For example, [A, B] plus C gives [A, B, C], and a
                            // repeated id would appear twice.
                            val allCategory = repository.allSubCategory.value.toMutableList()
                            allCategory.add(created)
                            repository.emitSubCategoryLiveData(allCategory)
                            ProductSubCategoryDatabaseTable().insert(created)
                            // On success, completion runs inside the launched coroutine. On
                            // failure, it runs directly in the network callback.
                            completion(true)
                        }
                    } else {
                        SeldaroLogger.e(TAG, "createNewSubCategory: null response or payload")
                        completion(false)
                    }
                }
            }
        }
    }

    /**
     * Update an existing sub-category and update the in-memory list
     * and local database cache accordingly.
     */
    fun update(
        name: String,
        id: String,
        category: ProductCategory,
        completion: (Boolean) -> Unit
    ) {
        val request = buildUpdateRequest(name, id, category)
        startLoading()
        scope.launch {
            ProductSubCategoryNetwork.shared().update(request) { response ->
                stopLoading()
                val updated = response?.payload
                if (updated != null) {
                    scope.launch {
                        // Only entries whose id matches are replaced, and the order is kept. For
                        // example, with [A, B, C], an updated B' gives [A, B', C]. If the id is
                        // absent, the list is unchanged, but the row is still written to the
                        // table.
                        val allCategory = repository.allSubCategory.value.map { existing ->
                            if (existing.id == updated.id) updated else existing
                        }
                        repository.emitSubCategoryLiveData(allCategory)
                        ProductSubCategoryDatabaseTable().insert(updated)
                        completion(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "update: null response or payload")
                    completion(false)
                }
            }
        }
    }

    /**
     * Delete a sub-category by ID. Removes it from the in-memory list and the local table on success.
     */
    fun deleteSubCategory(id: String, completion: (Boolean) -> Unit) {
        val request = DeleteSubCategoryRequest(id)
        startLoading()
        scope.launch {
            ProductSubCategoryNetwork.shared().delete(request) { response ->
                stopLoading()
                // Only the exact status string "SUCCESS" counts as success. A null response or any
                // other status reports false, and the list is left as it was.
                if (response?.status == "SUCCESS") {
                    scope.launch {
                        val list = repository.allSubCategory.value
                        // Every entry with the deleted id is dropped, so duplicates from
                        // createNewSubCategory are removed as well.
                        val updated = list.filter { it.id != id }
                        repository.emitSubCategoryLiveData(updated)
                        ProductSubCategoryDatabaseTable().delete(id)
                        completion(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "deleteSubCategory: null response or failed status")
                    completion(false)
                }
            }
        }
    }

    private companion object {
        /**
         * TAG prefixes every error this view model logs through SeldaroLogger.
         */
        private const val TAG = "ProductSubCategoryViewModel"
    }
}
