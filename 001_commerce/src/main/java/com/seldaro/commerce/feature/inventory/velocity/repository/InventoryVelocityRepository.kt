package com.seldaro.commerce.feature.inventory.velocity.repository

import com.seldaro.core.feature.inventory.velocity.model.InventoryVelocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class InventoryVelocityRepository {

  /**
   * SupervisorJob keeps one failed launch from cancelling later setAllData calls.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  private val _allData = MutableStateFlow<List<InventoryVelocity>>(mutableListOf())
  val allData: StateFlow<List<InventoryVelocity>> get() = _allData

  private val _selectedState = MutableStateFlow<InventoryVelocity?>(null)
  val selected: StateFlow<InventoryVelocity?> get() = _selectedState

  private val _editState = MutableStateFlow<InventoryVelocity?>(null)
  val edit: StateFlow<InventoryVelocity?> get() = _editState

  private val _mutableData = MutableStateFlow<List<InventoryVelocity>>(mutableListOf())
  val mutableData: StateFlow<List<InventoryVelocity>> = _mutableData

  /**
   * StateFlow drops a value equal to the current one, so collectors are not notified of it.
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
   * Emits asynchronously, with null sent as an empty list; a clear() called before the launch runs
   * is then overwritten.
   */
  fun setAllData (data: List<InventoryVelocity>? = null) {
    scope.launch {
      _allData.emit(data ?: emptyList())
    }
  }

  /**
   * Synchronous, so it needs no coroutine.
   */
  fun clear() {
    _allData.value = mutableListOf()
    _selectedState.value = null
    _editState.value = null
    _mutableData.value = mutableListOf()
  }
}
