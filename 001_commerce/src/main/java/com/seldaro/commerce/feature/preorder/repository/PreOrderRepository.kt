/*
 * Keeps pre-order state in four StateFlows: the current pre-order, the list of all pre-orders, the
 * current backorder config and the list of all configs. Each flow is written through its
 * suspending emit method and read through its read-only view, and clear() puts fresh defaults back
 * into all of them.
 */
package com.seldaro.commerce.feature.preorder.repository

import com.seldaro.core.feature.preorder.model.BackorderConfig
import com.seldaro.core.feature.preorder.model.PreOrder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PreOrderRepository : IPreOrderRepository {

    // --- preOrder (PreOrder) ---
    private val _preOrderState = MutableStateFlow(PreOrder())
    override val preOrder: StateFlow<PreOrder> = _preOrderState
    /**
     * StateFlow conflates a value equal to the current one, so collectors see no new update for
     * it.
     */
    override suspend fun emitPreOrder(value: PreOrder) = _preOrderState.emit(value)

    // --- allPreOrders ([PreOrder]) ---
    private val _allPreOrdersState = MutableStateFlow<List<PreOrder>>(mutableListOf())
    override val allPreOrders: StateFlow<List<PreOrder>> = _allPreOrdersState
    override suspend fun emitAllPreOrders(value: List<PreOrder>) = _allPreOrdersState.emit(value)

    // --- backorderConfig (BackorderConfig) ---
    private val _backorderConfigState = MutableStateFlow(BackorderConfig())
    override val backorderConfig: StateFlow<BackorderConfig> = _backorderConfigState
    override suspend fun emitBackorderConfig(value: BackorderConfig) = _backorderConfigState.emit(value)

    // --- allBackorderConfigs ([BackorderConfig]) ---
    private val _allBackorderConfigsState = MutableStateFlow<List<BackorderConfig>>(mutableListOf())
    override val allBackorderConfigs: StateFlow<List<BackorderConfig>> = _allBackorderConfigsState
    override suspend fun emitAllBackorderConfigs(value: List<BackorderConfig>) = _allBackorderConfigsState.emit(value)

    /** Clears all state back to defaults. */
    fun clear() {
        // Direct assignment lets clear run from non-suspending code, with every default in place
        // on return.
        _preOrderState.value = PreOrder()
        _allPreOrdersState.value = mutableListOf()
        _backorderConfigState.value = BackorderConfig()
        _allBackorderConfigsState.value = mutableListOf()
    }
}
