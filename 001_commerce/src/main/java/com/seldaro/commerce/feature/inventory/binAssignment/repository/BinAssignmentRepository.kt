/*
 * Holds bin assignment state as three independent StateFlows: a full list, one selected assignment
 * and a per-product list. Code in the same module writes through the internal emit methods, other
 * callers only observe the read-only views, and clear resets all three at once.
 */
package com.seldaro.commerce.feature.inventory.binAssignment.repository

import com.seldaro.core.feature.inventory.location.model.BinAssignment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class BinAssignmentRepository {
    private val _allAssignments = MutableStateFlow<List<BinAssignment>>(mutableListOf())
    val allAssignments: StateFlow<List<BinAssignment>>
        get() = _allAssignments

    private val _selectedAssignment = MutableStateFlow<BinAssignment?>(null)
    val selectedAssignment: StateFlow<BinAssignment?>
        get() = _selectedAssignment

    private val _productAssignments = MutableStateFlow<List<BinAssignment>>(mutableListOf())
    val productAssignments: StateFlow<List<BinAssignment>>
        get() = _productAssignments

    internal suspend fun emitAllAssignments(value: List<BinAssignment>) {
        _allAssignments.emit(value)
    }

    internal suspend fun emitSelectedAssignment(value: BinAssignment?) {
        _selectedAssignment.emit(value)
    }

    internal suspend fun emitProductAssignments(value: List<BinAssignment>) {
        _productAssignments.emit(value)
    }

    /**
     * Sets values directly, so it works outside a coroutine; a flow that already holds an empty
     * list or null gets an equal value, and its collectors see no new emission.
     */
    fun clear() {
        _allAssignments.value = mutableListOf()
        _selectedAssignment.value = null
        _productAssignments.value = mutableListOf()
    }
}
