package com.seldaro.commerce.feature.storehours.repository

import com.seldaro.core.feature.storehours.model.StoreHours
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class StoreHoursRepository {
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("StoreHoursRepository"),
    )

    private val _configState = MutableStateFlow<StoreHours?>(null)
    public val config: StateFlow<StoreHours?> get() = _configState

    private val _isLoadingState = MutableStateFlow(false)
    public val isLoading: StateFlow<Boolean> get() = _isLoadingState

    internal suspend fun emitConfig(value: StoreHours?) {
        _configState.emit(value)
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    // What the handler's network callbacks hand over: a fetch replaces the config (null when the
    // store has none); a create or update that failed leaves it as it was.
    internal suspend fun applyFetchedConfig(result: StoreHours?) = emitConfig(result)

    internal suspend fun applyCreatedConfig(result: StoreHours?) {
        if (result != null) emitConfig(result)
    }

    internal suspend fun applyUpdatedConfig(result: StoreHours?) = applyCreatedConfig(result)

    fun setConfig(value: StoreHours?) {
        // Applied at once; an equal value emits nothing because StateFlow conflates equal values.
        _configState.value = value
    }

    /**
     * Runs synchronously, like setConfig.
     */
    public fun clear() {
        _configState.value = null
        _isLoadingState.value = false
    }
}
