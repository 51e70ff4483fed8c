/*
 * Holds transfer-order state in memory: a list, a selected order and an order under edit. Each
 * sits in a private MutableStateFlow and is exposed as a read-only StateFlow. Module-internal
 * callers update them through the suspending emit functions.
 */
package com.seldaro.commerce.feature.inventory.transferOrder.repository

import com.seldaro.core.feature.inventory.transferOrder.model.TransferOrder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** In-memory transfer-order state. */
public class TransferOrderRepository {
    private val _allTransferOrders = MutableStateFlow<List<TransferOrder>>(ArrayList())
    public val allTransferOrders: StateFlow<List<TransferOrder>> = _allTransferOrders

    private val _selectedTransferOrder = MutableStateFlow<TransferOrder?>(null)
    public val selectedTransferOrder: StateFlow<TransferOrder?> = _selectedTransferOrder

    private val _editTransferOrder = MutableStateFlow<TransferOrder?>(null)
    public val editTransferOrder: StateFlow<TransferOrder?> = _editTransferOrder

    internal suspend fun emitAllTransferOrders(value: List<TransferOrder>) = _allTransferOrders.emit(value)
    internal suspend fun emitSelectedTransferOrder(value: TransferOrder?) = _selectedTransferOrder.emit(value)
    internal suspend fun emitEditTransferOrder(value: TransferOrder?) = _editTransferOrder.emit(value)

    /**
     * Assigns value directly instead of emitting, so it can run outside a coroutine; it swaps in a
     * fresh empty list and sets both single-order flows to null.
     */
    public fun clear() {
        _allTransferOrders.value = ArrayList()
        _selectedTransferOrder.value = null
        _editTransferOrder.value = null
    }
}
