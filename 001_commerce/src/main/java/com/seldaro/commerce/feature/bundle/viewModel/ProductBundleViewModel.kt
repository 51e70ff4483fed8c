/*
 * Keeps one business's bundle list in step with the server. Each action starts loading, calls the
 * shared ProductBundleNetwork on the view model's scope and stops loading when the callback fires.
 * On success it writes the new list into the handler's repository before it calls completion. The
 * StateFlows it exposes are the repository's own, so the UI sees whatever the repository holds.
 * Failures are logged and reported as completion(false), and the list is left as it was.
 */
package com.seldaro.commerce.feature.bundle.viewModel

import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.bundle.handler.ProductBundleHandler
import com.seldaro.commerce.feature.bundle.network.ProductBundleNetwork
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.bundle.model.ProductBundle
import com.seldaro.core.feature.bundle.network.CreateProductBundleRequest
import com.seldaro.core.feature.bundle.network.DeleteProductBundleRequest
import com.seldaro.core.feature.bundle.network.RetrieveProductBundleRequest
import com.seldaro.core.feature.bundle.network.UpdateProductBundleRequest
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Loads, creates, updates and deletes one business's product bundles for the selected store, and
 * pushes each result into the handler's repository. Completions run after the list is updated.
 */
class ProductBundleViewModel(
    val business: Business,
    val handler: ProductBundleHandler = ProductBundleHandler.shared(),
) : AppViewModel() {

    /**
     * Resolved from Koin when the view model is built; the selected store is read from it at each
     * call, not cached.
     */
    private val storeRepository: BusinessStoreRepository = SeldaroKoin.get()
    /**
     * Read through the handler on each access, so the view model never keeps its own copy of the
     * bundle state.
     */
    private val repository get() = handler.repository

    val allBundles: StateFlow<List<ProductBundle>> get() = repository.allBundles
    val selectedBundle: StateFlow<ProductBundle> get() = repository.selectedBundle

    init {
        handler.viewModel = this
    }

    fun fetchAllBundles(completion: (Boolean) -> Unit = {}) {
        // The store id is taken at call time, so switching stores and calling again fetches the
        // new store's bundles.
        val request = RetrieveProductBundleRequest(business.id, storeRepository.selectedStore.value.id)
        startLoading()
        scope.launch {
            ProductBundleNetwork.shared().retrieve(request) { response ->
                stopLoading()
                val payload = response?.payload
                if (payload == null) {
                    SeldaroLogger.e("ProductBundleViewModel", "fetchAllBundles: null response or payload")
                    completion(false)
                } else scope.launch {
                    // The callback is not a suspend lambda, so the emit and the completion run in
                    // a new launch; the fetched list replaces the whole list.
                    repository.emitAllBundlesState(payload)
                    completion(true)
                }
            }
        }
    }

    fun createBundle(name: String, productIds: List<String>, price: Double, completion: (Boolean) -> Unit) {
        val request = CreateProductBundleRequest(
            name = name,
            productIds = productIds,
            price = price,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
        )
        startLoading()
        scope.launch {
            ProductBundleNetwork.shared().create(request) { response ->
                stopLoading()
                val payload = response?.payload
                // A payload without an id counts as a failure, since later updates and deletes
                // find bundles by id.
                if (payload == null || payload.id.isNullOrEmpty()) {
                    SeldaroLogger.e("ProductBundleViewModel", "createBundle: null response or payload")
                    completion(false)
                } else scope.launch {
                    // Appends to the list as it is at emit time, e.g. [A, B] becomes [A, B, C];
                    // the handler's onCreateNew, if set, runs before completion.
                    repository.emitAllBundlesState(repository.allBundles.value + payload)
                    handler.onCreateNew?.invoke(payload)
                    completion(true)
                }
            }
        }
    }

    fun updateBundle(request: UpdateProductBundleRequest, completion: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            ProductBundleNetwork.shared().update(request) { response ->
                stopLoading()
                val payload = response?.payload
                if (payload == null || payload.id.isNullOrEmpty()) {
                    SeldaroLogger.e("ProductBundleViewModel", "updateBundle: null response or payload")
                    completion(false)
                } else scope.launch {
                    // Swaps in the updated bundle at the same position, e.g. [A, B, C] with a new
                    // B gives [A, B', C]; if no id matches, the list is unchanged.
                    repository.emitAllBundlesState(repository.allBundles.value.map { if (it.id == payload.id) payload else it })
                    // The selected bundle is refreshed only when it is the one that was updated.
                    if (repository.selectedBundle.value.id == payload.id) repository.emitSelectedBundleState(payload)
                    completion(true)
                }
            }
        }
    }

    fun deleteBundle(id: String, completion: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            ProductBundleNetwork.shared().delete(DeleteProductBundleRequest(id)) { response ->
                stopLoading()
                // A null response also fails here, because null never equals SUCCESS; any other
                // status string fails too.
                if (response?.status != "SUCCESS") {
                    SeldaroLogger.e("ProductBundleViewModel", "deleteBundle: null response or failed status")
                    completion(false)
                } else scope.launch {
                    // Drops every bundle with that id; an id that is not in the list leaves the
                    // list as it was.
                    repository.emitAllBundlesState(repository.allBundles.value.filter { it.id != id })
                    completion(true)
                }
            }
        }
    }

    /**
     * Suspends until the repository has emitted the new selection; no network call is made.
     */
    suspend fun selectBundle(bundle: ProductBundle) = repository.emitSelectedBundleState(bundle)
}
