package com.seldaro.commerce.feature.marketplace.repository

import com.seldaro.core.feature.marketplace.model.CartSummary
import com.seldaro.core.feature.marketplace.model.MarketplaceOrder
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MarketplaceCartRepository {
    private val _cartState = MutableStateFlow<CartSummary?>(null)
    val cart: StateFlow<CartSummary?> get() = _cartState

    private val _ordersState = MutableStateFlow<List<MarketplaceOrder>>(emptyList())
    val orders: StateFlow<List<MarketplaceOrder>> get() = _ordersState

    private val _selectedOrderState = MutableStateFlow<MarketplaceOrder?>(null)
    val selectedOrder: StateFlow<MarketplaceOrder?> get() = _selectedOrderState

    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoadingState

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or the other launches.
     * Uncaught errors go to the logging handler.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("MarketplaceCartRepository"))

    internal suspend fun emitCart(value: CartSummary?) = _cartState.emit(value)
    internal suspend fun emitOrders(value: List<MarketplaceOrder>) = _ordersState.emit(value)
    internal suspend fun emitSelectedOrder(value: MarketplaceOrder?) = _selectedOrderState.emit(value)
    internal suspend fun emitIsLoading(value: Boolean) = _isLoadingState.emit(value)

    /**
     * Writes value directly, so cart holds the new value when this returns and successive calls
     * apply in call order.
     */
    fun setCart(value: CartSummary?) { _cartState.value = value }
    fun setSelectedOrder(value: MarketplaceOrder?) { _selectedOrderState.value = value }

    /**
     * Writes value directly, so the reset is visible on return. An earlier setCart or
     * setSelectedOrder has already been applied and does not land afterwards.
     */
    fun clear() {
        _cartState.value = null
        _ordersState.value = emptyList()
        _selectedOrderState.value = null
        _isLoadingState.value = false
    }
}
