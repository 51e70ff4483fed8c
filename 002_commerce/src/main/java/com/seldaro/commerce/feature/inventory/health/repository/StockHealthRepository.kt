/*
 * Holds stock health state in four MutableStateFlows: a full list (allData), a second list
 * (mutableData), a selected item and an item being edited. Each is exposed as a read-only
 * StateFlow. The internal suspend emit functions replace any one of them. setAllData replaces only
 * the full list, without suspending. Nothing shown links allData and mutableData, so each changes
 * only through its own setter, and clear() resets all four at once.
 */
package com.seldaro.commerce.feature.inventory.health.repository

import com.seldaro.core.feature.inventory.health.model.StockHealth
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class StockHealthRepository {

    /**
     * Coroutines started here run on Dispatchers.Default. Under SupervisorJob a failing child
     * leaves its siblings running, and uncaught errors go to the SeldaroScope handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
                Dispatchers.Default +
                SeldaroScope.loggingExceptionHandler("StockHealthRepository")
    )

    /* -------------------------------------------------------------
     * PRIVATE STATE
     * ------------------------------------------------------------- */

    private val _allData =
        MutableStateFlow<List<StockHealth>>(mutableListOf())

    private val _selectedState =
        MutableStateFlow<StockHealth?>(null)

    /**
     * The edited item is kept apart from the selection, so the two can differ. Both start as null.
     */
    private val _editState =
        MutableStateFlow<StockHealth?>(null)

    /**
     * The public view here is a stored property assigned once, not a getter. Both forms hand out
     * the same underlying flow.
     */
    private val _mutableData = MutableStateFlow<List<StockHealth>>(mutableListOf())
    val mutableData: StateFlow<List<StockHealth>> = _mutableData

    /* -------------------------------------------------------------
     * EXPOSED STATE
     * ------------------------------------------------------------- */

    val allData: StateFlow<List<StockHealth>>
        get() = _allData

    val selected: StateFlow<StockHealth?>
        get() = _selectedState

    val edit: StateFlow<StockHealth?>
        get() = _editState

    /* -------------------------------------------------------------
     * INTERNAL SAFE SETTERS (SUSPEND)
     * ------------------------------------------------------------- */

    internal suspend fun emitAllData(value: List<StockHealth>) {
        // Completes at once. A list equal to the current one by equals() is dropped, and
        // collectors see no repeat.
        _allData.emit(value)
    }

    internal suspend fun emitSelectedState(value: StockHealth?) {
        _selectedState.emit(value)
    }

    internal suspend fun emitEditState(value: StockHealth?) {
        _editState.emit(value)
    }

    internal suspend fun emitMutableData(value: List<StockHealth>) {
        _mutableData.emit(value)
    }

    /* -------------------------------------------------------------
     * NON-SUSPEND SAFE APIS
     * ------------------------------------------------------------- */

    fun setAllData(data: List<StockHealth>? = null) {
        // Assigned at once, so it is there when this returns. Null is stored as an empty list.
        _allData.value = data ?: emptyList()
    }

    /**
     * Resets all four flows synchronously.
     */
    fun clear() {
        // Each reset stores a fresh empty list, so no list object is shared between resets.
        _allData.value = mutableListOf()
        _selectedState.value = null
        _editState.value = null
        _mutableData.value = mutableListOf()
    }
}
