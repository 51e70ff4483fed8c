/*
 * Keeps inventory velocity state in four state flows: all records, a second list exposed as
 * mutableData, the selected record and the one being edited. Callers read the public StateFlow
 * views and write through the internal suspend emit calls, setAllData or clear. No flow is derived
 * from another, so changing one leaves the others as they were.
 */
package com.seldaro.commerce.feature.inventory.velocity.repository

import com.seldaro.core.feature.inventory.velocity.model.InventoryVelocity
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class InventoryVelocityRepository{

    private val scope = CoroutineScope(
        SupervisorJob() +
        Dispatchers.Default +
        SeldaroScope.loggingExceptionHandler("InventoryVelocityRepository")
    )

    private val _allData = MutableStateFlow<List<InventoryVelocity>>(mutableListOf())
    private val _selectedState = MutableStateFlow<InventoryVelocity?>(null)
    private val _editState = MutableStateFlow<InventoryVelocity?>(null)
    private val _mutableData = MutableStateFlow<List<InventoryVelocity>>(mutableListOf())


    /**
     * This view is assigned once rather than read through a getter. Both forms hand callers the
     * same underlying flow as a read-only type.
     */
    val mutableData: StateFlow<List<InventoryVelocity>> = _mutableData

    val allData: StateFlow<List<InventoryVelocity>>
        get() = _allData
    val selected: StateFlow<InventoryVelocity?>
        get() = _selectedState
    val edit: StateFlow<InventoryVelocity?>
        get() = _editState

    /**
     * Emit on a StateFlow never suspends and drops a value equal to the current one. For example,
     * re-emitting an equal list wakes no collector.
     */
    internal suspend fun emitAllData(value: List<InventoryVelocity>) {
        _allData.emit(value)
    }

    internal suspend fun emitSelectedState(value: InventoryVelocity?) {
        _selectedState.emit(value)
    }

    internal suspend fun emitEditState(value: InventoryVelocity?) {
        _editState.emit(value)
    }

    internal suspend fun emitMutableData(value: List<InventoryVelocity>) {
        _mutableData.emit(value)
    }

    /**
     * Null becomes an empty list, so allData never holds null. The value is set before this
     * returns.
     */
    fun setAllData(data: List<InventoryVelocity>? = null){
        _allData.value = data ?: emptyList()
    }


    /**
     * Synchronous, like setAllData.
     */
    fun clear() {
        // The flows are reset in order: all data, selection, edit, then the mutable list. A
        // collector of several flows may see a mix of old and cleared values in between.
        _allData.value = mutableListOf()
        _selectedState.value = null
        _editState.value = null
        _mutableData.value = mutableListOf()
    }
}
