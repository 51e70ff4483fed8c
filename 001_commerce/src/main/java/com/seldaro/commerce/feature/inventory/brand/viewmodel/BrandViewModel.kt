/*
 * Holds the brand list for one business, reading it from the local brand table and fetching it
 * from the network when that leaves the list empty, and sends create, update and delete requests.
 * The public flows are read from the repository on every access, so the repository holds the brand
 * state that the screens observe. Each network call is launched in the view model's scope. Its
 * callback stops loading, then launches again to emit the new list and write the change to the
 * table. Requests are tagged with the business id and, where a store is needed, the id of the
 * store selected in the business store repository.
 */
package com.seldaro.commerce.feature.inventory.brand.viewmodel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.inventory.brand.network.BrandNetwork
import com.seldaro.commerce.feature.inventory.brand.repository.BrandRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.inventory.brand.model.Brand
import com.seldaro.core.feature.inventory.brand.network.CreateBrandRequest
import com.seldaro.core.feature.inventory.brand.network.RetrieveBrandRequest
import com.seldaro.core.feature.inventory.brand.network.UpdateBrandRequest
import com.seldaro.core.feature.inventory.network.DeleteBrandRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.inventory.brand.BrandDatabaseTable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Both the default repository and the store repository come from Koin's root scope, so view models
 * built this way share the same brand state.
 */
class BrandViewModel(
    val business: Business, val repository: BrandRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
): AppViewModel() {

    private val storeRepository: BusinessStoreRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    val allBrand: StateFlow<List<Brand>> get() = repository.allBrand
    val selectedBannerBrand: StateFlow<Brand?> get() = repository.selectedBannerBrand
    val editBrand: StateFlow<Brand?> get() = repository.editBrand

    /**
     * Storage is read first. The emptiness check reads the repository's current value right after
     * that read is started, and the network fetch runs only when the value is empty.
     */
    fun fetchAllBrand() {
        loadFromStorage()
        if (allBrand.value.isEmpty())
        {
            val request = RetrieveBrandRequest(
                businessId = business.id,
                storeId = storeRepository.selectedStore.value.id
            )
            scope.launch {
                BrandNetwork.shared().retrieve(request) { response ->
                    stopLoading()

                    scope.launch {
                        // A null response or payload is logged and ends only this inner coroutine;
                        // the table insert below runs separately with whatever the response
                        // carried.
                        val payload = response?.payload  ?: run {
                            SeldaroLogger.e("BrandViewModel", "fetchAllBrand: null response or payload")
                            return@launch
                        }
                        repository.emitBrandLiveData(payload)
                    }
                    BrandDatabaseTable().insert(response?.payload)
                }
            }
        }
    }

    /**
     * Delegates to fetchAllBrand, so it gets the same storage-first and empty-check behaviour.
     */
    fun loadAllBrand() {
        fetchAllBrand()
    }

    /**
     * Rows are filtered by business id, and the result replaces the repository list inside the
     * scope rather than on the callback's thread.
     */
    private fun loadFromStorage() {
        BrandDatabaseTable().retrieveAll(business.id) { data ->
            scope.launch {
                repository.emitBrandLiveData(data)
            }
        }
    }

    fun createNewBrand(name: String, description: String, completion: (Boolean) -> Unit) {
        val request = CreateBrandRequest(
            name = name,
            description = description,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            updatedBy = AuthHandler.shared().userId
        )
        startLoading()
        scope.launch {
            BrandNetwork.shared().create(request) { response ->
                stopLoading()
                val payload = response?.payload
                // A created brand without a server id counts as a failure, so only brands with ids
                // enter the list and the table.
                if (payload == null || payload.id.isNullOrEmpty()) {
                    SeldaroLogger.e("BrandViewModel", "createNewBrand: null response or payload")
                    completion(false)
                } else {
                    scope.launch {
                        // Appends to a copy of the current list, for example 3 brands become 4.
                        // Emitting a new list object lets StateFlow collectors see the change.
                        val updated = repository.allBrand.value.toMutableList().apply {
                            add(payload)
                        }
                        repository.emitBrandLiveData(updated)
                        BrandDatabaseTable().insert(payload)
                        completion(true)
                    }
                }
            }
        }
    }

    fun updateBrand(name: String, id: String, description: String, completion: (Boolean) -> Unit) {
        val request = UpdateBrandRequest(
            name = name,
            id = id,
            description = description,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            updatedBy = AuthHandler.shared().userId
        )
        startLoading()
        scope.launch {
            BrandNetwork.shared().update(request) { response ->
                stopLoading()
                val payload = response?.payload
                if (payload == null || payload.id.isNullOrEmpty()) {
                    SeldaroLogger.e("BrandViewModel", "updateBrand: null response or payload")
                    completion(false)
                } else {
                    val updated = payload
                    scope.launch {
                        // Swaps in the brand whose id matches and keeps the order and size, for
                        // example [A, B, C] with B updated stays three items. If no id matches,
                        // the list is unchanged but the brand is still written to the table.
                        val updatedList = repository.allBrand.value.map {
                            if (it.id == updated.id) updated else it
                        }
                        repository.emitBrandLiveData(updatedList)
                        BrandDatabaseTable().insert(updated)
                        completion(true)
                    }
                }
            }
        }
    }

    fun deleteBrand(id: String, completion: (Boolean) -> Unit) {
        val request = DeleteBrandRequest(
            id = id
        )
        startLoading()
        scope.launch {
            BrandNetwork.shared().delete(request) { response ->
                stopLoading()
                // Only a status of exactly "SUCCESS" counts, and a null response fails as well.
                if (response?.status != "SUCCESS") {
                    SeldaroLogger.e("BrandViewModel", "deleteBrand: null response or failed status")
                    completion(false)
                } else {
                    scope.launch {
                        // Drops every entry with this id before removing the row, and completion
                        // reports true only after both steps.
                        val filtered = repository.allBrand.value.filter { it.id != id }
                        repository.emitBrandLiveData(filtered)
                        BrandDatabaseTable().delete(id)
                        completion(true)
                    }
                }
            }
        }
    }
}
