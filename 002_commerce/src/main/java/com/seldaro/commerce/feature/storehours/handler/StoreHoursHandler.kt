/*
 * Runs store-hours retrieve, create and update requests in the background and passes each result
 * to the repository. Each operation first sets loading to true in the repository, then sends its
 * request through the network client. Inside the network callback it launches a second coroutine
 * to apply the result. The handler holds no state of its own apart from its two dependencies and
 * its coroutine scope.
 */
package com.seldaro.commerce.feature.storehours.handler

import com.seldaro.commerce.feature.storehours.network.StoreHoursNetwork
import com.seldaro.commerce.feature.storehours.repository.StoreHoursRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.storehours.network.CreateStoreHoursRequest
import com.seldaro.core.feature.storehours.network.RetrieveStoreHoursRequest
import com.seldaro.core.feature.storehours.network.UpdateStoreHoursRequest
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class StoreHoursHandler {

    val repository: StoreHoursRepository = SeldaroKoin.get()
    private val network: StoreHoursNetwork = SeldaroKoin.get()
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope or the other launches,
     * and Dispatchers.Default keeps the work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    fun fetchConfig(businessId: String, storeId: String = "") {
        scope.launch {
            repository.emitIsLoading(true)
            val body = RetrieveStoreHoursRequest(businessId = businessId, storeId = storeId)
            // Applying the result in a new launch runs the repository call on this scope's
            // dispatcher and exception handler, whichever thread delivers the callback.
            network.retrieve(body) { result ->
                scope.launch { repository.applyFetchedConfig(result) }
            }
        }
    }

    fun createConfig(request: CreateStoreHoursRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) { result ->
                scope.launch { repository.applyCreatedConfig(result) }
            }
        }
    }

    fun updateConfig(request: UpdateStoreHoursRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) { result ->
                scope.launch { repository.applyUpdatedConfig(result) }
            }
        }
    }

    companion object {
        private const val TAG = "StoreHoursHandler"
        /**
         * Resolves the handler from SeldaroKoin rather than constructing a new one, so callers get
         * whatever instance the container provides.
         */
        fun shared(): StoreHoursHandler = SeldaroKoin.get()
    }
}
