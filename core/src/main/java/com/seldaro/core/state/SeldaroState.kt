package com.seldaro.core.state

/** The state of one loaded value: nothing asked yet, loading, loaded, or failed. */
sealed class SeldaroState<out T> {
    data object Idle : SeldaroState<Nothing>()
    data object Loading : SeldaroState<Nothing>()
    data class Success<T>(val data: T) : SeldaroState<T>()
    data class Error(val message: String) : SeldaroState<Nothing>()
}
