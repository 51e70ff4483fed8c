package com.seldaro.core.app

import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.state.SeldaroSavedState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Base of the view models: a coroutine scope and a loading flag. */
open class AppViewModel() {
    /** The view models that keep state across restarts hand their saved state on to here. */
    constructor(@Suppress("UNUSED_PARAMETER") savedState: SeldaroSavedState) : this()

    val scope: CoroutineScope = SeldaroScope.create(this::class.simpleName ?: "AppViewModel")

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoading

    fun startLoading() { _isLoading.value = true }

    fun stopLoading() { _isLoading.value = false }

    /** A new search text; view models with a search override it and [performSearch]. */
    open fun changeSearchQuery(value: String) { performSearch(value) }

    open fun performSearch(value: String) {}
}
