/*
 * Runs inventory batch create, list and update requests off the calling thread and publishes their
 * results through the repository. Each public method starts a coroutine that sets the repository's
 * loading flag, then calls the network layer with a callback. That callback starts another
 * coroutine on the same scope, which emits the result and then clears the loading flag. The
 * repository and network are resolved from Koin's root scope, and shared() returns the root-scoped
 * handler.
 */
package com.seldaro.commerce.feature.inventory.batch.handler

import com.seldaro.commerce.feature.inventory.batch.network.InventoryBatchNetwork
import com.seldaro.commerce.feature.inventory.batch.repository.InventoryBatchRepository
import com.seldaro.core.feature.inventory.batch.network.CreateInventoryBatchRequest
import com.seldaro.core.feature.inventory.batch.network.RetrieveInventoryBatchRequest
import com.seldaro.core.feature.inventory.batch.network.UpdateInventoryBatchRequest
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class InventoryBatchHandler {
    val repository =
        KoinPlatform.getKoin().scopeRegistry.rootScope.get<InventoryBatchRepository>()
    private val network =
        KoinPlatform.getKoin().scopeRegistry.rootScope.get<InventoryBatchNetwork>()

    companion object {
        private const val TAG = "InventoryBatchHandler"

        fun shared() = KoinPlatform.getKoin().scopeRegistry.rootScope.get<InventoryBatchHandler>()
    }

    /**
     * With a SupervisorJob, one failed request coroutine does not cancel the scope or other
     * in-flight requests, and uncaught exceptions go to the handler from SeldaroScope, tagged with
     * TAG.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    fun createBatch(request: CreateInventoryBatchRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) { result ->
                scope.launch {
                    repository.emitSelectedBatch(result)
                    // Loading is cleared only after the result is emitted, and only if the network
                    // callback runs.
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun fetchBatches(businessId: String, storeId: String = "") {
        scope.launch {
            repository.emitIsLoading(true)
            val request = RetrieveInventoryBatchRequest(businessId, storeId)
            network.retrieve(request) { result ->
                scope.launch {
                    // A null result becomes an empty list, so emitBatches always receives a
                    // non-null list.
                    repository.emitBatches(result.orEmpty())
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun updateBatch(request: UpdateInventoryBatchRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) { result ->
                scope.launch {
                    repository.emitSelectedBatch(result)
                    repository.emitIsLoading(false)
                }
            }
        }
    }

}
