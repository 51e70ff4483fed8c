/*
 * Keeps the platform list, the selected platform and a loading flag as state flows that callers
 * observe read-only. The internal suspend emitters and setPlatforms write them, and clear resets
 * all three.
 */
package com.seldaro.commerce.feature.platform.repository

import com.seldaro.core.feature.platform.model.Platform
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

class PlatformRepository {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and uncaught exceptions go
     * to the logging handler.
     */
    private val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Default + com.seldaro.core.handler.SeldaroScope.loggingExceptionHandler("PlatformRepository"))
    
    private val _platformsState = kotlinx.coroutines.flow.MutableStateFlow<List<Platform>>(emptyList())
    val platforms: kotlinx.coroutines.flow.StateFlow<List<Platform>> = _platformsState
    
    private val _selectedPlatformState = kotlinx.coroutines.flow.MutableStateFlow<Platform?>(null)
    val selectedPlatform: kotlinx.coroutines.flow.StateFlow<Platform?> = _selectedPlatformState
    
    private val _isLoadingState = kotlinx.coroutines.flow.MutableStateFlow(false)
    val isLoading: kotlinx.coroutines.flow.StateFlow<Boolean> = _isLoadingState
    
    internal suspend fun emitPlatforms(value: List<Platform>) {
        _platformsState.emit(value)
    }
    
    internal suspend fun emitSelectedPlatform(value: Platform?) {
        _selectedPlatformState.emit(value)
    }
    
    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }
    
    /**
     * Stores in the caller's thread before returning, so calls keep their order.
     */
    fun setPlatforms(value: List<Platform>) {
        // StateFlow emit never suspends, so this undispatched coroutine finishes inside the call.
        // Two calls made back to back leave the later list stored.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { _platformsState.emit(value) }
    }
    
    /**
     * Writes synchronously.
     */
    fun clear() {
        // Each field is set on its own. A collector may briefly see an empty list while the old
        // selection is still set.
        _platformsState.value = emptyList()
        _selectedPlatformState.value = null
        _isLoadingState.value = false
    }
}
