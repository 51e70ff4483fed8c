/*
 * Holds warehouse state in three StateFlows: all warehouses, the selected one and the one being
 * edited. Each flow is exposed read-only. Changes come through the internal suspend emit
 * functions, which replace the whole value. clear resets everything.
 */
package com.seldaro.commerce.feature.inventory.warehouse.repository

import com.seldaro.core.feature.inventory.warehouse.model.Warehouse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class WarehouseRepository {
  private val _allWarehouses = MutableStateFlow<List<Warehouse>>(mutableListOf())
  val allWarehouses: StateFlow<List<Warehouse>> get() = _allWarehouses
  private val _selectedWarehouse = MutableStateFlow<Warehouse?>(null)
  val selectedWarehouse: StateFlow<Warehouse?> get() = _selectedWarehouse
  private val _editWarehouse = MutableStateFlow<Warehouse?>(null)
  val editWarehouse: StateFlow<Warehouse?> get() = _editWarehouse

  internal suspend fun emitAllWarehouses(value: List<Warehouse>) {
    _allWarehouses.emit(value)
  }

  internal suspend fun emitSelectedWarehouse(value: Warehouse?) {
    _selectedWarehouse.emit(value)
  }

  internal suspend fun emitEditWarehouse(value: Warehouse?) {
    _editWarehouse.emit(value)
  }

  /**
   * Sets the values directly, so the reset is done before this returns and needs no coroutine.
   */
  fun clear() {
    _allWarehouses.value = mutableListOf()
    _selectedWarehouse.value = null
    _editWarehouse.value = null
  }
}
