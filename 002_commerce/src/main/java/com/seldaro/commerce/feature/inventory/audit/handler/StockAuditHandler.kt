/*
 * Runs stock audit fetch, create and update operations in the background and hands their results
 * to a shared repository. Each public method launches a coroutine, raises the repository's loading
 * flag and calls the network layer with a callback. That callback launches a second coroutine,
 * which passes the result and this handler to the matching repository method.
 */
package com.seldaro.commerce.feature.inventory.audit.handler

import com.seldaro.commerce.feature.inventory.audit.network.StockAuditNetwork
import com.seldaro.commerce.feature.inventory.audit.repository.StockAuditRepository
import com.seldaro.core.feature.inventory.audit.network.CreateStockAuditRequest
import com.seldaro.core.feature.inventory.audit.network.RetrieveStockAuditRequest
import com.seldaro.core.feature.inventory.audit.network.UpdateStockAuditRequest
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class StockAuditHandler {

    companion object {
        /**
         * Returns whatever instance Koin provides, so callers share one handler only if Koin
         * registers it as a single.
         */
        fun shared(): StockAuditHandler = KoinPlatform.getKoin().get()

        private const val TAG = "StockAuditHandler"
    }

    val repository: StockAuditRepository = KoinPlatform.getKoin().get()

    private val network: StockAuditNetwork = KoinPlatform.getKoin().get()

    /**
     * SupervisorJob keeps one failed operation from cancelling the scope or later launches, and
     * the logging handler receives the failure.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    fun fetchAudits(businessId: String, storeId: String = "") {
        scope.launch {
            repository.emitIsLoading(true)
            val request = RetrieveStockAuditRequest(
                businessId = businessId,
                storeId = storeId
            )
            // The callback is a plain lambda, so the repository call is relaunched into the scope
            // to run under the same dispatcher and exception handler.
            network.retrieve(request) { audits ->
                scope.launch {
                    repository.onAuditsFetched(this@StockAuditHandler, audits)
                }
            }
        }
    }

    fun createAudit(request: CreateStockAuditRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) { audit ->
                scope.launch {
                    repository.onAuditCreated(this@StockAuditHandler, audit)
                }
            }
        }
    }

    fun updateAudit(request: UpdateStockAuditRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) { audit ->
                scope.launch {
                    repository.onAuditUpdated(this@StockAuditHandler, audit)
                }
            }
        }
    }
}
