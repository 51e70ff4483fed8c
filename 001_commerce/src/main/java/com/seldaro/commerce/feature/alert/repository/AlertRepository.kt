/*
 * Holds the shared state for an alert, a toast and a confirmation dialog as flows: one event flow
 * signals that an alert should be raised, and state flows carry timers, visibility and success or
 * confirmation flags, title, message and the two button callbacks. Code in the same module writes
 * through the internal suspend emit methods, while any caller reads through the read-only views.
 * clear() puts every state flow back to its starting value but leaves the trigger flow alone, so
 * no trigger event is sent by clearing.
 */
package com.seldaro.commerce.feature.alert.repository

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

class AlertRepository {

    //Public Shared Flow Event
    private val _alertTrigger = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * With no replay and one extra buffer slot, a single trigger can wait for a slow collector
     * without suspending the sender; if nobody is collecting, the trigger is dropped.
     */
    val alertTrigger: SharedFlow<Unit> = _alertTrigger

    /**
     * Suspends only when the buffer slot is already full and a collector has not taken it yet.
     */
    suspend fun emitAlertTrigger() {
        _alertTrigger.emit(Unit)
    }

    // Timer Value Emission
    private val _timer = MutableStateFlow(0)

    // Public read-only view of the timer
    val timer: StateFlow<Int> = _timer

    // Function to update the timer
    internal suspend fun emitTimer(value: Int) {
        // A StateFlow keeps only the latest value and skips equal ones, so emitting the current
        // number again does not notify collectors.
        _timer.emit(value)
    }

    // Timer Value Emission
    private val _alertTimer = MutableStateFlow(0)

    val alertTimer: StateFlow<Int> = _alertTimer

    internal suspend fun emitAlertTimer(value: Int) {
        _alertTimer.emit(value)
    }

    // Timer Value Emission
    private val _toastTimer = MutableStateFlow(0)

    val toastTimer: StateFlow<Int> = _toastTimer

    internal suspend fun emitToastTimer(value: Int) {
        _toastTimer.emit(value)
    }

    // Bool Value Emission
    private val _isVisible = MutableStateFlow(false)

    /**
     * Returns the mutable flow under its read-only type, so callers cannot set it.
     */
    fun isVisible(): StateFlow<Boolean> = _isVisible

    internal suspend fun emitIsVisible(value: Boolean) {
        _isVisible.emit(value)
    }

    // Bool Value Emission
    private val _isAlertVisible = MutableStateFlow(false)

    fun isAlertVisible(): StateFlow<Boolean> = _isAlertVisible

    internal suspend fun emitIsAlertVisible(value: Boolean) {
        _isAlertVisible.emit(value)
    }

    // Bool Toast Value Emission
    private val _isToastVisible = MutableStateFlow(false)

    fun isToastVisible(): StateFlow<Boolean> = _isToastVisible

    internal suspend fun emitIsToastVisible(value: Boolean) {
        _isToastVisible.emit(value)
    }

    // Success Value Emission
    private val _isSuccess = MutableStateFlow(false)

    fun isSuccess(): StateFlow<Boolean> = _isSuccess

    internal suspend fun emitIsSuccess(value: Boolean) {
        _isSuccess.emit(value)
    }

    // Confirmation Value Emission
    private val _isConfirmation = MutableStateFlow(false)

    fun isConfirmation(): StateFlow<Boolean> = _isConfirmation

    internal suspend fun emitIsConfirmation(value: Boolean) {
        _isConfirmation.emit(value)
    }

    // Title Emission
    private val _title = MutableStateFlow("")

    val title: StateFlow<String> = _title

    internal suspend fun emitTitle(value: String) {
        _title.emit(value)
    }

    // Message Emission
    private val _message = MutableStateFlow("")

    val message: StateFlow<String> = _message

    internal suspend fun emitMessage(value: String) {
        _message.emit(value)
    }

    // OnPositiveClick Emission
    private val _onPositiveClick = MutableStateFlow({ })

    val onPositiveClick: StateFlow<() -> Unit> = _onPositiveClick

    /**
     * StateFlow compares lambdas by identity, so emitting the same instance again does not notify
     * collectors.
     */
    internal suspend fun emitOnPositiveClick(value: () -> Unit) {
        _onPositiveClick.emit(value)
    }

    // OnNegativeClick Emission
    private val _onNegativeClick = MutableStateFlow({})

    val onNegativeClick: StateFlow<() -> Unit> = _onNegativeClick

    internal suspend fun emitOnNegativeClick(value: () -> Unit) {
        _onNegativeClick.emit(value)
    }

    // Reset all state to its defaults
    fun clear() {
        // Reset internal MutableStateFlow values directly (synchronously)
        _timer.value = 0
        // Plain value assignments need no coroutine, so clear can run from non-suspending code.
        _alertTimer.value = 0
        _toastTimer.value = 0
        _isVisible.value = false
        _isAlertVisible.value = false
        _isToastVisible.value = false
        _isSuccess.value = false
        _isConfirmation.value = false
        _title.value = ""
        _message.value = ""
        // Replaces any stored callback with one that does nothing.
        _onPositiveClick.value = {}
        _onNegativeClick.value = {}
    }

}
