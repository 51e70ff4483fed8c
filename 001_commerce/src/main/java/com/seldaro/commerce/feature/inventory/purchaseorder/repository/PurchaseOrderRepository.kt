/*
 * Keeps purchase order state in three StateFlows: the full list, the selected order and the order
 * being edited. Each flow is written by its own internal suspend emit function, and clear() resets
 * all three together.
 */
package com.seldaro.commerce.feature.inventory.purchaseorder.repository

import com.seldaro.core.feature.inventory.purchaseorder.model.PurchaseOrder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PurchaseOrderRepository {

    // All purchase orders
    private val _allPurchaseOrders = MutableStateFlow<MutableList<PurchaseOrder>>(mutableListOf())
    /**
     * The value is a MutableList, so changing that list in place does not set a new value and
     * collectors are not notified; only emitting a list that differs by equals does.
     */
    val allPurchaseOrders: StateFlow<MutableList<PurchaseOrder>> get() = _allPurchaseOrders
    internal suspend fun emitAllPurchaseOrders(value: MutableList<PurchaseOrder>) {
        _allPurchaseOrders.emit(value)
    }

    //Selected purchase order
    private val _selectedPurchaseOrder = MutableStateFlow<PurchaseOrder?>(null)
    val selectedPurchaseOrder: StateFlow<PurchaseOrder?> get() = _selectedPurchaseOrder
    internal suspend fun emitSelectedPurchaseOrder(value: PurchaseOrder?) {
        _selectedPurchaseOrder.emit(value)
    }

    //Editing purchase order
    private val _editPurchaseOrder = MutableStateFlow<PurchaseOrder?>(null)
    val editPurchaseOrder: StateFlow<PurchaseOrder?> get() = _editPurchaseOrder
    internal suspend fun emitEditPurchaseOrder(value: PurchaseOrder?) {
        _editPurchaseOrder.emit(value)
    }

    /**
     * Assigning value writes synchronously, so all three flows are already reset when clear()
     * returns.
     */
    fun clear() {
        _allPurchaseOrders.value = mutableListOf()
        _selectedPurchaseOrder.value = null
        _editPurchaseOrder.value = null
    }
}
