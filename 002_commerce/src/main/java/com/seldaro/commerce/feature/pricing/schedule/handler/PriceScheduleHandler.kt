/*
 * Runs price schedule retrieve, create and update calls on a background scope and publishes their
 * outcome to a shared repository instead of returning it. Each public method sets the repository's
 * loading flag, passes a request and callback to the network object, and in that callback launches
 * again on the same scope to emit the result and clear the flag. All three calls share one
 * schedule and one loading flag, so when calls overlap, the last callback to emit decides what
 * observers see.
 */
package com.seldaro.commerce.feature.pricing.schedule.handler

import com.seldaro.commerce.feature.pricing.schedule.network.PriceScheduleNetwork
import com.seldaro.commerce.feature.pricing.schedule.repository.PriceScheduleRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.pricing.network.CreatePriceScheduleRequest
import com.seldaro.core.feature.pricing.network.RetrievePriceScheduleRequest
import com.seldaro.core.feature.pricing.network.UpdatePriceScheduleRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PriceScheduleHandler {

    companion object {
        /**
         * Resolves from Koin instead of constructing, so callers get whatever definition is
         * registered there.
         */
        fun shared(): PriceScheduleHandler = SeldaroKoin.get()
        private const val TAG = "PriceScheduleHandler"
    }

    /**
     * Public so callers can observe the schedule and loading flows that every call here writes to.
     */
    val repository: PriceScheduleRepository = SeldaroKoin.get()
    private val network: PriceScheduleNetwork = SeldaroKoin.get()

    /**
     * SupervisorJob keeps one failed request from cancelling the others, so later fetch, create
     * and update calls can still launch; failures go to the logging handler.
     */
    private val scope =
        CoroutineScope(
            SupervisorJob() +
                    Dispatchers.Default +
                    SeldaroScope.loggingExceptionHandler(
                        tag = TAG
                    )
        )

    /**
     * Returns at once. The result arrives only through the repository's flows.
     */
    fun fetchSchedule(
        productId: String,
        priceRuleId: String = "",
        scheduleType: String = "",
        isActive: Boolean? = null
    ) {
        // Marks loading before the network call starts, so observers never see an in-flight
        // request with the flag still false.
        scope.launch {
            repository.emitIsLoading(true)
            network.retrieve(
                request = RetrievePriceScheduleRequest(
                    productId,
                    priceRuleId,
                    scheduleType,
                    isActive
                ),
                onResult = { result ->
                    scope.launch {
                        // The callback starts a new coroutine on this scope, so the emits run on
                        // Dispatchers.Default under the logging handler. A null result is emitted
                        // too and replaces any earlier schedule; only the log tells the two cases
                        // apart.
                        repository.emitSchedule(result)
                        // Comes after the schedule emit, so an observer that sees loading end
                        // already finds the new schedule set.
                        repository.emitIsLoading(false)
                        if (result != null) SeldaroLogger.d(TAG, "fetchSchedule: success")
                        else SeldaroLogger.e(TAG, "fetchSchedule: null result")
                    }
                }
            )
        }
    }

    /**
     * Same flow as fetchSchedule, but the caller builds the whole request.
     */
    fun createSchedule(request: CreatePriceScheduleRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(
                request = request,
                onResult = { result ->
                    scope.launch {
                        repository.emitSchedule(result)
                        repository.emitIsLoading(false)
                        if (result != null) SeldaroLogger.d(TAG, "createSchedule: success")
                        else SeldaroLogger.e(TAG, "createSchedule: null result")
                    }
                }
            )
        }
    }

    /**
     * Same flow as createSchedule, with the request passed by position rather than by name.
     */
    fun updateSchedule(request: UpdatePriceScheduleRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(
                request,
                onResult = { result ->
                    scope.launch {
                        repository.emitSchedule(result)
                        repository.emitIsLoading(false)
                        if (result != null) SeldaroLogger.d(TAG, "updateSchedule: success")
                        else SeldaroLogger.e(TAG, "updateSchedule: null result")
                    }
                }
            )
        }
    }

}
