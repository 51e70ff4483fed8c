package com.seldaro.core.app

import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.state.SeldaroSavedState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Base of the view models: a coroutine scope and a loading flag. */
open class AppViewModel() {
    /** For view models that keep their state in [savedState] themselves. */
    constructor(@Suppress("UNUSED_PARAMETER") savedState: SeldaroSavedState) : this()

    val scope: CoroutineScope = SeldaroScope.create(this::class.simpleName ?: "AppViewModel")

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoading

    @JvmName("isLoadingFlow")
    fun isLoading(): StateFlow<Boolean> = isLoading

    fun startLoading() { _isLoading.value = true }

    fun stopLoading() { _isLoading.value = false }
}
