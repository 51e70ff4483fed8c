/*
 * Keeps the current tax configuration and a loading flag as state flows for observers, starting at
 * null and false. The suspending emit methods and the launching setConfig write them, while clear
 * resets both at once without suspending.
 */
package com.seldaro.commerce.feature.tax.repository

import com.seldaro.core.feature.tax.model.TaxConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TaxConfigRepository {
    /**
     * A SupervisorJob keeps one failed launch from cancelling the scope for later setConfig calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    
    private val _configState = MutableStateFlow<TaxConfig?>(null)
    val config: StateFlow<TaxConfig?> = _configState
    
    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState

    internal suspend fun emitConfig(value: TaxConfig?) {
        _configState.emit(value)
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    // Emits asynchronously on the repository's own scope
    fun setConfig(value: TaxConfig?) {
        scope.launch {
            _configState.emit(value)
        }
    }

    fun clear() {
        _configState.value = null
        _isLoadingState.value = false
    }
}
