/*
 * Holds the current price schedule and a loading flag as state flows that callers can only read,
 * while code in the same module pushes new values through the emit functions or setSchedule. clear
 * resets both flows to null and false.
 */
package com.seldaro.commerce.feature.pricing.schedule.repository

import com.seldaro.core.feature.pricing.model.PriceSchedule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PriceScheduleRepository {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _scheduleState = MutableStateFlow<PriceSchedule?>(null)
    val schedule : StateFlow<PriceSchedule?> = _scheduleState


    private val _isLoadingState = MutableStateFlow<Boolean>(false)
    val isLoading : StateFlow<Boolean> = _isLoadingState

    /**
     * Emitting into a MutableStateFlow never suspends, and a value equal to the current one is
     * conflated, so emitting the same schedule again does not notify collectors.
     */
    internal suspend fun emitSchedule(value: PriceSchedule?)=_scheduleState.emit(value)

    internal suspend fun emitIsLoading(value: Boolean)=_isLoadingState.emit(value)

    fun clear() {
        _scheduleState.value=null
        _isLoadingState.value=false
    }

    /**
     * Writes synchronously, so the value is there when this returns.
     */
    fun setSchedule(value : PriceSchedule?){
        _scheduleState.value = value
    }


}
