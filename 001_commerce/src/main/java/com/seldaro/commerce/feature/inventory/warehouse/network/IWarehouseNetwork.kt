/*
 * Declares the warehouse network operations. Each one takes a request object and is a suspend
 * function. The result does not come back as a return value: it is handed to the onResult
 * callback. The callback parameter is nullable, so every caller must handle a null response.
 * Implementations decide when the callback runs.
 */
package com.seldaro.commerce.feature.inventory.warehouse.network

import com.seldaro.core.feature.inventory.warehouse.network.CreateWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.CreateWarehouseResponse
import com.seldaro.core.feature.inventory.warehouse.network.DeleteWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.DeleteWarehouseResponse
import com.seldaro.core.feature.inventory.warehouse.network.RetrieveWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.RetrieveWarehouseResponse
import com.seldaro.core.feature.inventory.warehouse.network.RetrieveWarehousesRequest
import com.seldaro.core.feature.inventory.warehouse.network.RetrieveWarehousesResponse
import com.seldaro.core.feature.inventory.warehouse.network.UpdateWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.UpdateWarehouseResponse

interface IWarehouseNetwork {
  suspend fun create(request: CreateWarehouseRequest, onResult: (CreateWarehouseResponse?) -> Unit)
  suspend fun update(request: UpdateWarehouseRequest, onResult: (UpdateWarehouseResponse?) -> Unit)
  suspend fun delete(request: DeleteWarehouseRequest, onResult: (DeleteWarehouseResponse?) -> Unit)
  /**
   * Fetches one warehouse; list below takes the plural request type for many warehouses.
   */
  suspend fun retrieve(request: RetrieveWarehouseRequest, onResult: (RetrieveWarehouseResponse?) -> Unit)
  suspend fun list(request: RetrieveWarehousesRequest, onResult: (RetrieveWarehousesResponse?) -> Unit)
}
