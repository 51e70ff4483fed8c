package com.seldaro.core.app

import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Base of the view models: a coroutine scope and a loading flag. */
open class AppViewModel {
    val scope: CoroutineScope = SeldaroScope.create(this::class.simpleName ?: "AppViewModel")

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoading

    fun startLoading() { _isLoading.value = true }

    fun stopLoading() { _isLoading.value = false }

    /** The shared JSON settings, for decoding what a screen is handed. */
    fun getJsonDecoder() = AppJson.json
}
