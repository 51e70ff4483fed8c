package com.seldaro.core.feature.product.model

import com.seldaro.core.feature.money.Money
import kotlinx.serialization.Serializable

@Serializable
data class Product(
    val id: String = "",
    val name: String = "",
    val quantity: Long = 0,
    val productPriceId: String = "",
)

@Serializable
data class ProductPrice(
    val id: String = "",
    val mrp: Money = Money.ZERO,
    val price: Money = Money.ZERO,
    val salePrice: Money = Money.ZERO,
    val finalPrice: Money = Money.ZERO,
    val discount: Money = Money.ZERO,
    val tax: Double = 0.0,
)

@Serializable
data class ProductStock(val productId: String = "", val quantity: Long = 0)

@Serializable
data class ProductBarcode(val productId: String = "", val barcode: String = "")
