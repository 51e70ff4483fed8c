/*
 * Holds the current return policy and a loading flag, starting at null and false, as state flows
 * that callers observe. setConfig writes at once from any caller, the emit functions suspend and
 * are module-internal, and clear restores both starting values.
 */
package com.seldaro.commerce.feature.returnpolicy.repository

import com.seldaro.core.feature.returnpolicy.model.ReturnPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ReturnPolicyRepository {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _configState = MutableStateFlow<ReturnPolicy?>(null)
    /**
     * Read-only view, so outside code can collect the value but not assign it.
     */
    val config: StateFlow<ReturnPolicy?> = _configState

    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState

    // -----------------------
    // Setters
    // -----------------------

    fun setConfig(value: ReturnPolicy?) {
        // Assigned at once, so config holds it when this returns.
        _configState.value = value
    }

    internal suspend fun emitConfig(value: ReturnPolicy?) {
        // On a MutableStateFlow, emit sets the value the way an assignment does, and collectors do
        // not receive a value equal to the current one again.
        _configState.emit(value)
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    // -----------------------
    // Reset
    // -----------------------

    fun clear() {
        _configState.value = null
        _isLoadingState.value = false
    }
}
