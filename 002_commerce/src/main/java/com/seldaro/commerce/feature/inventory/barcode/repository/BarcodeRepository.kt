package com.seldaro.commerce.feature.inventory.barcode.repository

import com.seldaro.core.feature.inventory.barCode.model.BarCode
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * BarcodeRepository
 * Used to manage barcode data, edits, and state flows
 */
class BarcodeRepository {

    /**
     * SupervisorJob stops one failed launch from cancelling the scope and later setAllData calls;
     * errors go to the logging handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("BarcodeRepository")
    )
    /** All barcodes (list) */
    private val _allBarcodes = MutableStateFlow<List<BarCode>>(mutableListOf())
    val allData: StateFlow<List<BarCode>> get() = _allBarcodes

    /** Selected Banner Barcode (single) */
    private val _selectedBannerBarcodeState = MutableStateFlow<BarCode?>(null)
    val selectedBannerBarcode: StateFlow<BarCode?> get() = _selectedBannerBarcodeState

    /** Edit state (single barcode entry) */
    private val _editState = MutableStateFlow<BarCode?>(null)
    val edit: StateFlow<BarCode?> get() = _editState

    /** Navigation helper variable */
    private var selectedBarcodeForNavigation: BarCode? = null

    private val _mutableState = MutableStateFlow<List<BarCode>>(mutableListOf())
    val mutableData: StateFlow<List<BarCode>> = _mutableState


    // ===========================================================
    // Emit Methods
    // ===========================================================
    internal suspend fun emitAllBarcodes(value: List<BarCode>) {
        _allBarcodes.emit(value)
    }

    internal suspend fun emitSelectedBannerBarcodeState(value: BarCode?) {
        _selectedBannerBarcodeState.emit(value)
    }

    internal suspend fun emitEditState(value: BarCode?) {
        _editState.emit(value)
    }

    internal suspend fun emitMutableState(value: List<BarCode>) {
        // StateFlow emit never suspends and skips a value equal to the current one, so re-emitting
        // an equal list notifies no collector.
        _mutableState.emit(value)
    }

    /** Set all data in one scoped operation */
    fun setAllData(data: List<BarCode>? = null) {
        // Assigned at once, so allData holds it when this returns; null is stored as an empty list.
        _allBarcodes.value = data ?: emptyList()
    }

    // ===========================================================
// Clear all repository data
// ===========================================================
    /**
     * Resets all flows and state variables to initial empty/null values.
     */
    fun clear() {
        // Direct writes, so a setAllData launch not yet run can still emit after clear and restore
        // the old list.
        _allBarcodes.value = emptyList()
        _selectedBannerBarcodeState.value = null
        _editState.value = null
        selectedBarcodeForNavigation = null
        _mutableState.value = emptyList()
    }
}
