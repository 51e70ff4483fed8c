package com.seldaro.commerce.feature.inventory.barcode.repository

import com.seldaro.core.feature.inventory.barCode.model.BarCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class BarcodeRepository {
    /**
     * SupervisorJob keeps the scope usable after one launched emit fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _allBanners = MutableStateFlow<List<BarCode>>(mutableListOf())
    private val _selectedBannerBarcodeState = MutableStateFlow<BarCode?>(null)
    private val _editState = MutableStateFlow<BarCode?>(null)
    private var selectedBannerForNavigation: BarCode? = null
    private val _mutableState = MutableStateFlow<List<BarCode>>(mutableListOf())
    private val mutableData: StateFlow<List<BarCode>> = _mutableState

    fun getAllData(): StateFlow<List<BarCode>> = _allBanners
    fun getSelectedBannerBarcode(): StateFlow<BarCode?> = _selectedBannerBarcodeState
    fun getEdit(): StateFlow<BarCode?> = _editState
    fun getMutableData(): StateFlow<List<BarCode>> = mutableData


    /**
     * StateFlow drops a value equal to the current one, so collectors see no repeat emission.
     */
    internal suspend fun emitAllBanners(value: List<BarCode>) {
        _allBanners.emit(value)
    }

    internal suspend fun emitSelectedBannerBarcodeState(value: BarCode?) {
        _selectedBannerBarcodeState.emit(value)
    }

    internal suspend fun emitEditState(value: BarCode?) {
        _editState.emit(value)
    }

    internal suspend fun emitMutableState(value: List<BarCode>) {
        _mutableState.emit(value)
    }

    /**
     * Emits asynchronously on Dispatchers.Default, so the value may not be visible when this
     * returns; null becomes an empty list.
     */
    fun setAllData(data: List<BarCode>? = null) {
        scope.launch {
            _allBanners.emit(data ?: listOf())
        }
    }

    /**
     * Writes synchronously; a setAllData launch still pending can land afterwards and refill all
     * data.
     */
    fun clear() {
        _allBanners.value = listOf()
        _selectedBannerBarcodeState.value = null
        _editState.value = null
        selectedBannerForNavigation = null
        _mutableState.value = listOf()
    }
}
