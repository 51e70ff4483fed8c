/*
 * Provides checks and lookups over inventory lists the caller passes in, none of which use the
 * repository; the repository is resolved from Koin's root scope at construction and is only
 * exposed through getRepository().
 */
package com.seldaro.commerce.feature.inventory.handler

import com.seldaro.commerce.feature.inventory.repository.InventoryRepository
import com.seldaro.commerce.feature.inventory.viewModel.inventory.InventoryViewModel
import com.seldaro.core.feature.inventory.inventory.model.Inventory
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

private const val DEFAULT_LOW_STOCK_THRESHOLD = 5L

class InventoryHandler : DomainHandler<InventoryViewModel>() {
    
    private val repository: InventoryRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    companion object {
        fun shared(): InventoryHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }
    /**
     * Zero and negative quantities both fail.
     */
    fun validateQuantity(quantity: Long): Boolean = quantity > 0
    
    /**
     * The comparison is strict: with the default threshold of 5, a quantity of 4 is low and 5 is
     * not.
     */
    fun isLowStock(inventory: Inventory, threshold: Long = DEFAULT_LOW_STOCK_THRESHOLD): Boolean {
        return inventory.quantity < threshold
    }
    
    /**
     * Exact, case-sensitive match; with duplicates the earliest in list order wins, and null comes
     * back when nothing matches or the list is empty.
     */
    fun resolveByBarcode(items: List<Inventory>, barcode: String): Inventory? {
        return items.firstOrNull { it.barCode == barcode }
    }
    
    /**
     * Same first-match rule, applied to shortCode.
     */
    fun resolveBySku(items: List<Inventory>, sku: String): Inventory? {
        return items.firstOrNull { it.shortCode == sku }
    }
    fun getRepository(): InventoryRepository = repository
}
