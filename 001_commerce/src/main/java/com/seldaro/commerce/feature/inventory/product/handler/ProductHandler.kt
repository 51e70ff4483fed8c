package com.seldaro.commerce.feature.inventory.product.handler

import com.seldaro.commerce.feature.inventory.product.repository.ProductRepository
import com.seldaro.commerce.feature.inventory.product.viewModel.ProductViewModel
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class ProductHandler : DomainHandler<ProductViewModel>() {

    /**
     * Resolved from the Koin root scope when the handler is built, so Koin must be started before
     * any ProductHandler is created.
     */
    val repository: ProductRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    fun filterByName(products: List<Product>, query: String): List<Product> {
        // A blank query applies no filter and returns the input list unchanged.
        if (query.isBlank()) {
            return products
        }
        return products.filter {
            it.name.contains(query, ignoreCase = true) || it.description.contains(
                query,
                ignoreCase = true
            )
        }
    }

    fun filterByCategory(products: List<Product>, categoryId: String): List<Product> {
        // Unlike a blank name query, a blank category matches nothing and returns an empty list.
        if (categoryId.isBlank()) {
            return emptyList()
        }
        return products.filter { it.categoryId == categoryId }
    }
    companion object {

        /**
         * Returns the shared ProductHandler instance from the Koin root scope.
         */
        fun shared(): ProductHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }

    /**
     * Calculates the effective price for a given product.
     *
     * @param mrp The Maximum Retail Price.
     * @param discount The amount of discount applied.
     * @param tax The applicable tax percentage.
     * @param taxIncluded Flag indicating if the tax is included in the price (non-zero for true, 0 for false).
     * @return The final price after applying discount and tax.
     */
    fun calculateEffectivePrice(
        mrp: Double,
        discount: Double,
        tax: Double,
        taxIncluded: Int,
    ): Double {
        // The discount is clamped so the price never goes below zero. For example, mrp 100 with
        // discount 120 gives 0, not -20.
        val afterDiscount = (mrp - discount).coerceAtLeast(0.0)
        return if (taxIncluded != 0) {
            // The tax is already in the price, so the tax rate is ignored.
            afterDiscount
        } else {
            // Tax is a percentage. For example, 90 after discount at 18 gives 16.2, for a total of
            // 106.2.
            val taxAmount = afterDiscount * (tax / 100)
            afterDiscount + taxAmount
        }
    }

    /**
     * Check stock availability based on product inventory management and quantity.
     * Returns true if the product is available, false otherwise.
     */
    fun checkAvailability(product: Product): Boolean {
        return when {
            // A manageInventory value of 0 means stock is not tracked, so the product counts as
            // available whatever its quantity.
            product.manageInventory == 0 -> true
            product.quantity > 0 -> true
            else -> false
        }
    }

    /**
     * Categorize product stock level.
     */
    fun categorizeStockLevel(
        product: Product,
        lowStockThreshold: Long = DEFAULT_LOW_STOCK_THRESHOLD,
    ): StockLevel {
        return when {
            product.manageInventory == 0 -> StockLevel.IN_STOCK
            // This must come before the low-stock check, or zero and negative quantities would be
            // reported as LOW_STOCK.
            product.quantity <= 0 -> StockLevel.OUT_OF_STOCK
            product.quantity <= lowStockThreshold -> StockLevel.LOW_STOCK
            else -> StockLevel.IN_STOCK
        }
    }
}

/**
 * A quantity of 5 or less, but above zero, counts as low stock.
 */
private const val DEFAULT_LOW_STOCK_THRESHOLD = 5L
