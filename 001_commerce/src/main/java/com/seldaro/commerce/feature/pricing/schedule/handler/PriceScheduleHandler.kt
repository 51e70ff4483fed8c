/*
 * Runs retrieve, create and update price-schedule requests on a background coroutine scope and
 * publishes the results to a shared repository. Each operation sets the repository's loading flag,
 * calls the network layer, and in the network callback emits the returned schedule, clears the
 * loading flag and logs the outcome. All three operations share one loading flag and one schedule
 * stream.
 */
package com.seldaro.commerce.feature.pricing.schedule.handler

import com.seldaro.commerce.feature.pricing.schedule.network.PriceScheduleNetwork
import com.seldaro.commerce.feature.pricing.schedule.repository.PriceScheduleRepository
import com.seldaro.core.feature.pricing.network.CreatePriceScheduleRequest
import com.seldaro.core.feature.pricing.network.RetrievePriceScheduleRequest
import com.seldaro.core.feature.pricing.network.UpdatePriceScheduleRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class PriceScheduleHandler {
    /**
     * Resolved from the Koin root scope when the handler is constructed, so Koin must already be
     * started and hold both definitions.
     */
    val repository: PriceScheduleRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    private val network: PriceScheduleNetwork = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    /**
     * SupervisorJob lets one failed coroutine end without cancelling the scope or its other
     * coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun fetchSchedule(
        productId: String,
        priceRuleId: String = "",
        scheduleType: String = "",
        isActive: Boolean? = null
    ) {
        scope.launch {
            // The loading flag is shared, so with overlapping calls the first callback to finish
            // sets it false while the other request is still pending.
            repository.emitIsLoading(true)
            network.retrieve(
                RetrievePriceScheduleRequest(
                    productId = productId,
                    priceRuleId = priceRuleId,
                    scheduleType = scheduleType,
                    isActive = isActive
                )
            ) { schedule ->
                scope.launch {
                    // A null result is emitted too, replacing the previous schedule. The loading
                    // flag is cleared only after the schedule, so observers see the new value
                    // first.
                    repository.emitSchedule(schedule)
                    repository.emitIsLoading(false)
                    if (schedule != null) SeldaroLogger.d("PriceScheduleHandler", "fetchSchedule: success")
                    else SeldaroLogger.e("PriceScheduleHandler", "fetchSchedule: null result")
                }
            }
        }
    }

    /**
     * Follows the same loading, callback and emit sequence as fetchSchedule.
     */
    fun createSchedule(request: CreatePriceScheduleRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) { schedule ->
                scope.launch {
                    repository.emitSchedule(schedule)
                    repository.emitIsLoading(false)
                    if (schedule != null) SeldaroLogger.d("PriceScheduleHandler", "createSchedule: success")
                    else SeldaroLogger.e("PriceScheduleHandler", "createSchedule: null result")
                }
            }
        }
    }

    /**
     * Same sequence as fetchSchedule, sending an update request.
     */
    fun updateSchedule(request: UpdatePriceScheduleRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) { schedule ->
                scope.launch {
                    repository.emitSchedule(schedule)
                    repository.emitIsLoading(false)
                    if (schedule != null) SeldaroLogger.d("PriceScheduleHandler", "updateSchedule: success")
                    else SeldaroLogger.e("PriceScheduleHandler", "updateSchedule: null result")
                }
            }
        }
    }

    companion object {
        private const val TAG = "PriceScheduleHandler"
        /**
         * Looks up the handler in the Koin root scope, so it must be registered there.
         */
        fun shared(): PriceScheduleHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }
}
