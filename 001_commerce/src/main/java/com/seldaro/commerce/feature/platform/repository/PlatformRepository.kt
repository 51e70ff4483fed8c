package com.seldaro.commerce.feature.platform.repository

import com.seldaro.core.feature.platform.model.Platform
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PlatformRepository {

    /**
     * SupervisorJob stops one failed launch from cancelling the other coroutines in this scope;
     * failures go to the logging handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("PlatformRepository")
    )

    private val _platformsState = MutableStateFlow<List<Platform>>(emptyList())
    val platforms: StateFlow<List<Platform>> = _platformsState

    private val _selectedPlatformState = MutableStateFlow<Platform?>(null)
    val selectedPlatform: StateFlow<Platform?> = _selectedPlatformState

    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState

    internal suspend fun emitPlatforms(value: List<Platform>) = _platformsState.emit(value)
    internal suspend fun emitSelectedPlatform(value: Platform?) = _selectedPlatformState.emit(value)
    internal suspend fun emitIsLoading(value: Boolean) = _isLoadingState.emit(value)

    /**
     * Assigns synchronously, so platforms holds the new list when this returns.
     */
    fun setPlatforms(value: List<Platform>) {
        _platformsState.value = value
    }
    /**
     * Assigns synchronously, like setPlatforms, so all three flows hold their defaults on
     * return.
     */
    fun clear() {
        _platformsState.value = emptyList()
        _selectedPlatformState.value = null
        _isLoadingState.value = false
    }
}
