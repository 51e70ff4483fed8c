/*
 * Holds the current price schedule and a loading flag as state flows that observers collect
 * through read-only views. Code in the same module writes through the suspending emit functions,
 * while setSchedule and clear write directly.
 */
package com.seldaro.commerce.feature.pricing.schedule.repository

import com.seldaro.core.feature.pricing.model.PriceSchedule
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PriceScheduleRepository {
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("PriceScheduleRepository")
    )

    /**
     * Starts as null, so collectors see no schedule until one is emitted or set.
     */
    private val _scheduleState    = MutableStateFlow<PriceSchedule?>(null)
    /**
     * Typed as StateFlow so outside callers can read and collect but not write.
     */
    val schedule: StateFlow<PriceSchedule?> get() = _scheduleState

    private val _isLoadingState   = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoadingState

    internal suspend fun emitSchedule(value: PriceSchedule?)   = _scheduleState.emit(value)
    internal suspend fun emitIsLoading(value: Boolean)          = _isLoadingState.emit(value)

    /**
     * Writes synchronously, so schedule holds the new value when this returns.
     */
    fun setSchedule(value: PriceSchedule?) {
        _scheduleState.value = value
    }

    /**
     * Writes synchronously.
     */
    fun clear() {
        // Resets both flows to their initial values, null and false.
        _scheduleState.value   = null
        _isLoadingState.value  = false
    }
}
