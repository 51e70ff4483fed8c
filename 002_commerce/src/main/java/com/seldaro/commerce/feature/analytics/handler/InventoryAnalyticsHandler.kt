/*
 * Fetches four kinds of inventory analytics report and publishes each one through a shared
 * repository. Every fetch method launches a coroutine that raises the loading flag, clears the
 * error message, builds an InventoryAnalyticsRequest and passes it to the network with a callback.
 * The callback launches a second coroutine that emits the report, which may be null, and then
 * lowers the loading flag. Fetches are not serialized, and all of them share one loading flag.
 */
package com.seldaro.commerce.feature.analytics.handler

import com.seldaro.commerce.feature.analytics.network.InventoryAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.network.InventoryAnalyticsRequest
import com.seldaro.commerce.feature.analytics.repository.InventoryAnalyticsRepository
import com.seldaro.core.feature.analytics.model.ProfitMarginReport
import com.seldaro.core.feature.analytics.model.StockValuationReport
import com.seldaro.core.feature.analytics.model.TurnoverReport
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class InventoryAnalyticsHandler {
    /**
     * Resolved from Koin's root scope when the handler is built; unlike network it is public, so
     * callers can reach the same repository the fetches write to.
     */
    val repository: InventoryAnalyticsRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    private val network: InventoryAnalyticsNetwork = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every later fetch;
     * uncaught exceptions go to the logging handler tagged with TAG.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    companion object {
        private const val TAG = "InventoryAnalyticsHandler"

        // Resolves the handler from Koin's root scope instead of constructing one, so the
        // registered definition decides which instance callers get.
        fun shared(): InventoryAnalyticsHandler {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get()
        }
    }

    /**
     * The loading flag is lowered only inside the network callback, so if the callback never runs,
     * loading stays true.
     */
    fun fetchValuation(businessId: String, storeId: String = "") {
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitErrorMessage(null)
            val request = InventoryAnalyticsRequest(businessId = businessId, storeId = storeId)
            network.getValuation(request) { report: StockValuationReport? ->
                scope.launch {
                    repository.emitValuation(report)
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    /**
     * With two fetches in flight, whichever callback finishes first sets loading false while the
     * other is still pending.
     */
    fun fetchTurnover(
        businessId: String,
        storeId: String = "",
        startDate: Long? = null,
        endDate: Long? = null,
        categoryId: String? = null,
    ) {
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitErrorMessage(null)
            val request = InventoryAnalyticsRequest(
                businessId = businessId,
                storeId = storeId,
                startDate = startDate,
                endDate = endDate,
                categoryId = categoryId,
            )
            network.getTurnover(request) { report: TurnoverReport? ->
                scope.launch {
                    repository.emitTurnover(report)
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun fetchCategoryPerformance(
        businessId: String,
        storeId: String = "",
        startDate: Long? = null,
        endDate: Long? = null,
    ) {
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitErrorMessage(null)
            val request = InventoryAnalyticsRequest(
                businessId = businessId,
                storeId = storeId,
                startDate = startDate,
                endDate = endDate,
            )
            // Reuses the TurnoverReport type and passes no categoryId, so that field keeps the
            // request's default.
            network.getCategoryPerformance(request) { report: TurnoverReport? ->
                scope.launch {
                    repository.emitCategoryPerformance(report)
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun fetchProfitMargin(
        businessId: String,
        storeId: String = "",
        startDate: Long? = null,
        endDate: Long? = null,
        categoryId: String? = null,
    ) {
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitErrorMessage(null)
            val request = InventoryAnalyticsRequest(
                businessId = businessId,
                storeId = storeId,
                startDate = startDate,
                endDate = endDate,
                categoryId = categoryId,
            )
            // On this path, as on the others, the error message is only cleared and never set.
            network.getProfitMargin(request) { report: ProfitMarginReport? ->
                scope.launch {
                    repository.emitProfitMargin(report)
                    repository.emitIsLoading(false)
                }
            }
        }
    }
}
