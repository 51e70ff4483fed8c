package com.seldaro.commerce.feature.inventory.product.handler

/** How much of a product is in stock, as [ProductHandler.categorizeStockLevel] reports it. */
enum class StockLevel {
    IN_STOCK,
    LOW_STOCK,
    OUT_OF_STOCK,
}
