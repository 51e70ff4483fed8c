package com.seldaro.commerce.feature.returnpolicy.repository

import com.seldaro.core.feature.returnpolicy.model.ReturnPolicy
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ReturnPolicyRepository {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and later setConfig calls;
     * uncaught errors are logged.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("ReturnPolicyRepository"))

    private val _configState = MutableStateFlow<ReturnPolicy?>(null)
    val config: StateFlow<ReturnPolicy?> = _configState

    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState

    internal suspend fun emitConfig(value: ReturnPolicy?) {
        _configState.emit(value)
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    // Non-suspend wrapper that sets the config synchronously
    fun setConfig(value: ReturnPolicy?) {
        // The value is set before this returns, so a read right after the call sees the new
        // config.
        _configState.value = value
    }

    /**
     * Resets both flows synchronously to their initial values: no config and not loading.
     */
    fun clear() {
        _configState.value = null
        _isLoadingState.value = false
    }
}
