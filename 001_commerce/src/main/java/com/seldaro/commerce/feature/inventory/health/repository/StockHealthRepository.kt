package com.seldaro.commerce.feature.inventory.health.repository

import com.seldaro.core.feature.inventory.health.model.StockHealth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class StockHealthRepository {
    
    /**
     * With SupervisorJob, one failed launch does not cancel this scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _allData = MutableStateFlow<List<StockHealth>>(ArrayList())
    val allData: StateFlow<List<StockHealth>> get() = _allData
    private val _selectedState = MutableStateFlow<StockHealth?>(null)
    val selected: StateFlow<StockHealth?> get() = _selectedState
    private val _editState = MutableStateFlow<StockHealth?>(null)
    val edit: StateFlow<StockHealth?> get() = _editState

    private val _mutableData = MutableStateFlow<List<StockHealth>>(ArrayList())
    val mutableData: StateFlow<List<StockHealth>> get() = _mutableData

    internal suspend fun emitAllData(value: List<StockHealth>) {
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

    //region CLEAR
    fun clear(){
        _allData.value = ArrayList()
        _selectedState.value = null
        _editState.value = null
        _mutableData.value = ArrayList()
    }
    //endregion
    
    fun setAllData(data: List<StockHealth>? = null){
        // The emit runs later on Dispatchers.Default, so allData can still hold the old list when
        // this returns. Null becomes an empty list.
        scope.launch {
            _allData.emit(data ?: emptyList())
        }
    }

}
