/*
 * Computes stock figures from lists of warehouse stock rows that callers pass in, and resolves
 * both its repository and a shared handler instance through SeldaroKoin.
 */
package com.seldaro.commerce.feature.inventory.warehouseStock.handler

import com.seldaro.commerce.feature.inventory.warehouseStock.repository.WarehouseStockRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.inventory.warehouseStock.model.WarehouseStock
import com.seldaro.core.handler.DomainHandler

/**
 * Handler for warehouse stock business logic.
 */
class WarehouseStockHandler : DomainHandler<Any>() {
    val repository: WarehouseStockRepository =
        SeldaroKoin.get<WarehouseStockRepository>()

    /**
     * Folds availableQty into a Long that starts at 0, so an empty list gives 0; for example,
     * quantities 5 and 7 give 12.
     */
    fun totalAvailableForProduct(stocks: List<WarehouseStock>): Long =
        stocks.fold(0L) { acc, stock -> acc + stock.availableQty }

    /**
     * Keeps only rows with a positive minStockLevel, so a level of 0 means no threshold; for
     * example, available 3 against a minimum of 5 is kept, and 5 against 5 is not.
     */
    fun lowStockWarehouses(stocks: List<WarehouseStock>): List<WarehouseStock> =
        stocks.filter { it.minStockLevel > 0 && it.availableQty < it.minStockLevel }

    companion object {
        /**
         * Resolves the handler through SeldaroKoin rather than constructing a new one.
         */
        fun shared(): WarehouseStockHandler =
            SeldaroKoin.get<WarehouseStockHandler>()
    }
}
