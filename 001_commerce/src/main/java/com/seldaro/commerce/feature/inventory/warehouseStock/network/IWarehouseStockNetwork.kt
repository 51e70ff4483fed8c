/*
 * Declares the remote warehouse stock operations: create, update, delete, retrieve one entry, and
 * list entries by warehouse or by product. Each operation is a suspend function that takes a
 * request object and reports through an onResult callback instead of returning a value. The
 * callback argument is nullable, so callers must handle a null response. Both list operations
 * deliver the same response type.
 */
package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.feature.inventory.warehouseStock.network.CreateWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.CreateWarehouseStockResponse
import com.seldaro.core.feature.inventory.warehouseStock.network.DeleteWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.DeleteWarehouseStockResponse
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStockResponse
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksByProductRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksByWarehouseRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksResponse
import com.seldaro.core.feature.inventory.warehouseStock.network.UpdateWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.UpdateWarehouseStockResponse

/**
 * Network interface for warehouse stock operations.
 */
interface IWarehouseStockNetwork {
    /**
     * Results come only through onResult, so code that needs the created entry must act inside the
     * callback rather than after the call returns.
     */
    suspend fun create(
        request: CreateWarehouseStockRequest,
        onResult: (CreateWarehouseStockResponse?) -> Unit
    )

    suspend fun update(
        request: UpdateWarehouseStockRequest,
        onResult: (UpdateWarehouseStockResponse?) -> Unit
    )

    suspend fun delete(
        request: DeleteWarehouseStockRequest,
        onResult: (DeleteWarehouseStockResponse?) -> Unit
    )

    suspend fun retrieve(
        request: RetrieveWarehouseStockRequest,
        onResult: (RetrieveWarehouseStockResponse?) -> Unit
    )

    /**
     * This and listByProduct both answer with RetrieveWarehouseStocksResponse, so one response
     * handler can serve either query.
     */
    suspend fun listByWarehouse(
        request: RetrieveWarehouseStocksByWarehouseRequest,
        onResult: (RetrieveWarehouseStocksResponse?) -> Unit
    )

    suspend fun listByProduct(
        request: RetrieveWarehouseStocksByProductRequest,
        onResult: (RetrieveWarehouseStocksResponse?) -> Unit
    )
}
