package com.seldaro.commerce.feature.storehours.repository

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.storehours.model.SpecialHours
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SpecialHoursRepository internal constructor() {

    // MARK: - Dependencies

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("SpecialHoursRepository")
    )
    private val specialHoursMutex = Mutex()
    private val _specialHoursState = MutableStateFlow<List<SpecialHours>>(emptyList())
    val specialHours: StateFlow<List<SpecialHours>>
        get() = _specialHoursState

    private val _isLoadingState = MutableStateFlow<Boolean>(false)
    val isLoading: StateFlow<Boolean>
        get() = _isLoadingState

    internal suspend fun emitSpecialHours(value: List<SpecialHours>) {
        specialHoursMutex.withLock { _specialHoursState.emit(value) }
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    // MARK: - Singleton

    companion object {
        fun shared(): SpecialHoursRepository = SeldaroKoin.get<SpecialHoursRepository>()
    }

    // MARK: - Access Methods

    /**
     * Finds a special hours entry by its ID.
     *
     * @param id The unique identifier of the special hours entry to find.
     * @return The SpecialHours object if found, or null if not found.
     */
    fun findById(id: String): SpecialHours? {
        // An empty id always returns null, even if an entry has an empty id.
        if (id.isEmpty()) return null
        return specialHours.value.firstOrNull { it.id == id }
    }

    /**
     * Adds or updates a special hours entry in the list.
     *
     * @param entry The SpecialHours object to add or update.
     */
    fun addOrUpdate(entry: SpecialHours) {
        scope.launch {
            // The lock covers the whole read-modify-write, so concurrent addOrUpdate and remove
            // calls cannot overwrite each other's changes. Because of launch, the change appears
            // only after this call returns.
            specialHoursMutex.withLock {
                val current = specialHours.value.toMutableList()
                // A matching id is replaced in place and keeps its position. A new id is appended
                // at the end.
                val index = current.indexOfFirst { it.id == entry.id }
                if (index >= 0) {
                    current[index] = entry
                } else {
                    current.add(entry)
                }
                _specialHoursState.value = current
            }
        }
    }

    /**
     * Removes a special hours entry from the list by its ID.
     *
     * @param id The unique identifier of the special hours entry to remove.
     */
    fun remove(id: String) {
        scope.launch {
            specialHoursMutex.withLock {
                val current = specialHours.value.toMutableList()
                // Every entry with this id is removed, including duplicates. An unknown id leaves
                // the contents unchanged.
                current.removeAll { it.id == id }
                _specialHoursState.value = current
            }
        }
    }

    /**
     * Replaces all special hours entries with the provided list.
     *
     * @param value A list of SpecialHours objects to set as the state.
     */
    fun setSpecialHours(value: List<SpecialHours>) {
        scope.launch {
            // This runs under specialHoursMutex, so it lands before or after a pending
            // addOrUpdate or remove, never between its read and its write.
            specialHoursMutex.withLock {
                _specialHoursState.emit(value)
            }
        }
    }

    // MARK: - Reset

    fun clear() {
        // This applies at once, but an update that was already launched can still land after it.
        _specialHoursState.value = emptyList()
        _isLoadingState.value = false
    }
}
