package com.seldaro.core.feature.product.model

import com.seldaro.core.feature.money.Money
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A product's price record; the backend keys it by `_id`. */
@Serializable
data class ProductPrice(
    @SerialName("_id") val id: String = "",
    val businessId: String = "",
    val hsn: String = "",
    val tax: Double = 0.0,
    val taxIncluded: Int = 0,
    val cgst: Double = 0.0,
    val sgst: Double = 0.0,
    val igst: Double = 0.0,
    val cess: Double = 0.0,
    val vat: Double = 0.0,
    val otherTax: Double = 0.0,
    val currencyId: String = "",
    val currencySymbol: String = "",
    val currencyCode: String = "",
    val mrp: Money = Money.ZERO,
    val salePrice: Money = Money.ZERO,
    val finalPrice: Money = Money.ZERO,
    val price: Money = Money.ZERO,
    val costPrice: Money = Money.ZERO,
    val discount: Money = Money.ZERO,
    val createdBy: String = "",
)
