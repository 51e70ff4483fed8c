/*
 * Keeps the in-memory list of store holidays and a loading flag as StateFlows for observers to
 * collect. addOrUpdate, remove and setHolidays launch their change on a private background scope
 * and return before the list changes. Each change takes holidaysMutex, so read-modify-write steps
 * on the list never interleave. The handler's callbacks pass results through the on* methods,
 * which apply the change and then set isLoading to false.
 */
package com.seldaro.commerce.feature.storehours.repository

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.storehours.model.StoreHoliday
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class StoreHolidayRepository {
    /**
     * With SupervisorJob, one failed launched edit does not cancel the scope, and its exception
     * goes to the logging handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("StoreHolidayRepository"),
    )
    private val holidaysMutex = Mutex()

    private val _holidaysState = MutableStateFlow<List<StoreHoliday>>(emptyList())
    public val holidays: StateFlow<List<StoreHoliday>> get() = _holidaysState

    private val _isLoadingState = MutableStateFlow(false)
    public val isLoading: StateFlow<Boolean> get() = _isLoadingState

    internal suspend fun emitHolidays(value: List<StoreHoliday>) {
        holidaysMutex.withLock { _holidaysState.emit(value) }
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    fun findById(id: String): StoreHoliday? {
        // An empty id returns null at once. Other ids search the current snapshot without taking
        // the lock.
        if (id.isEmpty()) return null
        return _holidaysState.value.firstOrNull { it.id == id }
    }

    fun addOrUpdate(holiday: StoreHoliday) {
        scope.launch {
            holidaysMutex.withLock {
                val current = _holidaysState.value.toMutableList()
                val idx = current.indexOfFirst { it.id == holiday.id }
                // For example, with [a, b], a holiday with id b replaces index 1 and keeps the
                // order, while id c is appended to give [a, b, c].
                if (idx >= 0) current[idx] = holiday else current.add(holiday)
                _holidaysState.value = current
            }
        }
    }

    fun remove(id: String) {
        scope.launch {
            holidaysMutex.withLock {
                val current = _holidaysState.value.toMutableList()
                // Removes every entry with that id, or none. The list is published again either
                // way.
                current.removeAll { it.id == id }
                _holidaysState.value = current
            }
        }
    }

    // What the handler's network callbacks hand over; each ends the loading started for it.
    internal suspend fun onHolidaysLoaded(result: List<StoreHoliday>) {
        emitHolidays(result)
        emitIsLoading(false)
    }

    internal suspend fun onHolidayCreated(result: StoreHoliday?) {
        // A null result, such as a failed create, leaves the list alone but still ends loading.
        result?.let { addOrUpdate(it) }
        emitIsLoading(false)
    }

    internal suspend fun onHolidayUpdated(result: StoreHoliday?) = onHolidayCreated(result)

    internal suspend fun onHolidayDeleted(result: StoreHoliday?, id: String) {
        // Only a non-null result removes the entry, and it is removed by the caller's id.
        if (result != null) remove(id)
        emitIsLoading(false)
    }

    fun setHolidays(value: List<StoreHoliday>) {
        scope.launch { emitHolidays(value) }
    }

    public companion object {
        public fun shared(): StoreHolidayRepository = SeldaroKoin.get()
    }

    /**
     * Runs at once on the caller's thread without taking holidaysMutex.
     */
    public fun clear() {
        _holidaysState.value = emptyList()
        _isLoadingState.value = false
    }
}
