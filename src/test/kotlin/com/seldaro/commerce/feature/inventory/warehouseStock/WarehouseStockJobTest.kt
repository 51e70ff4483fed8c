/*
 * Checks WarehouseStockHandler's total and low-stock rule on stock lines fetched through
 * WarehouseStockNetwork, and checks the 404 failure for unknown stock. Lines for warehouse wh-s
 * are created and one is updated. They are then listed through the callback form and handed to the
 * handler, which works on the list it is given. A separate case builds lines in memory to pin down
 * the low-stock boundary.
 */
package com.seldaro.commerce.feature.inventory.warehouseStock

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.warehouseStock.handler.WarehouseStockHandler
import com.seldaro.commerce.feature.inventory.warehouseStock.network.WarehouseStockNetwork
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.warehouseStock.model.WarehouseStock
import com.seldaro.core.feature.inventory.warehouseStock.network.CreateWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksByWarehouseRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksResponse
import com.seldaro.core.feature.inventory.warehouseStock.network.UpdateWarehouseStockRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class WarehouseStockJobTest {
    init { TestStart.ensure() }

    private val network = WarehouseStockNetwork.shared()
    private val handler = WarehouseStockHandler.shared()

    @Test
    fun `a warehouse's stock gives the total available and the low-stock lines`() = runBlocking {
        val a = network.createAsync(CreateWarehouseStockRequest("wh-s", "sp-1", availableQty = 20, minStockLevel = 5)).getOrThrow().payload!!
        network.createAsync(CreateWarehouseStockRequest("wh-s", "sp-2", availableQty = 6, minStockLevel = 5)).getOrThrow()
        // Dropping sp-1 from 20 to 2 puts it below its minimum of 5.
        network.updateAsync(UpdateWarehouseStockRequest(a.id!!, availableQty = 2)).getOrThrow()
        var listed: RetrieveWarehouseStocksResponse? = null
        // listed is read at once, so this relies on listByWarehouse calling back before it
        // returns.
        network.listByWarehouse(RetrieveWarehouseStocksByWarehouseRequest("wh-s")) { listed = it }
        val stocks = listed!!.payload!!
        // The total sums availableQty over the listed lines: 2 + 6 = 8. sp-2 at 6 is above its
        // minimum of 5, so only sp-1 is low.
        assertEquals(8L, handler.totalAvailableForProduct(stocks))
        assertEquals(listOf("sp-1"), handler.lowStockWarehouses(stocks).map { it.productId })
    }

    @Test
    fun `no minimum disables the low-stock check, and equal to the minimum is not low`() {
        // x has a minimum of 0 and is not low even at 0 units. y sits exactly at its minimum of 5,
        // which is not counted as low.
        val stocks = listOf(WarehouseStock("x", availableQty = 0, minStockLevel = 0), WarehouseStock("y", availableQty = 5, minStockLevel = 5))
        assertTrue(handler.lowStockWarehouses(stocks).isEmpty())
    }

    @Test
    fun `updating unknown stock fails with the server's status`() = runBlocking {
        val error = network.updateAsync(UpdateWarehouseStockRequest("no-such-stock", availableQty = 1)).exceptionOrNull()
        assertTrue(error is ApiError.Server && error.status == 404, "$error")
    }
}
