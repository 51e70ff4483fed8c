package com.seldaro.core.app

import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import com.seldaro.core.state.SeldaroSavedState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Base of the view models: a coroutine scope and a loading flag. A view model that keeps state
 * across a restore hands its [SeldaroSavedState] up; search screens override the search hooks.
 */
open class AppViewModel(@Suppress("UNUSED_PARAMETER") savedState: SeldaroSavedState = SeldaroSavedState.inMemory()) {
    val scope: CoroutineScope = SeldaroScope.create(this::class.simpleName ?: "AppViewModel")

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoading

    @JvmName("isLoadingFlow")
    fun isLoading(): StateFlow<Boolean> = isLoading

    fun startLoading() { _isLoading.value = true }

    fun stopLoading() { _isLoading.value = false }

    /** The shared JSON settings, for decoding what a screen is handed. */
    fun getJsonDecoder() = AppJson.json

    open fun changeSearchQuery(value: String) {}

    open fun performSearch(value: String) {}
}
