package com.seldaro.commerce.feature.order.repository

import com.seldaro.core.feature.order.model.Order
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class OrderRepository : IOrderRepository {

    /**
     * Starts from an empty Order() because a StateFlow must always hold a value.
     */
    private val _orderState = MutableStateFlow<Order>(Order())
    override val order: StateFlow<Order>
        get() = _orderState

    override suspend fun emitOrder(value: Order) {
        // Emitting a value equal to the current one is skipped, so collectors see no duplicate
        // update.
        _orderState.emit(value)
    }


    //=========== All Order Data======================
    private val _allMutableOrder = MutableStateFlow<List<Order>>(mutableListOf())
    override val allOrder: StateFlow<List<Order>>
        get() = _allMutableOrder

    override suspend fun emitAllOrder(value: List<Order>) {
        _allMutableOrder.emit(value)
    }

    /**
     * Clears in-memory order state and cached lists.
     *
     * Contract:
     * - Resets singular and list order StateFlows to empty values.
     */
    fun clear() {
        // Plain value assignment, so clear() can run outside a coroutine.
        _orderState.value = Order()
        _allMutableOrder.value = mutableListOf()
    }
}
