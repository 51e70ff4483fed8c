/*
 * Request bodies for the product-price calls: create wraps a whole ProductPrice under
 * productPrice, update sends its fields flat, and retrieve and delete each carry one id.
 */
package com.seldaro.core.feature.product.network

import com.seldaro.core.feature.currency.model.Currency
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.product.model.ProductPrice
import kotlinx.serialization.Serializable

@Serializable
data class CreateProductPriceRequest(val businessId: String = "", val productPrice: ProductPrice = ProductPrice())

/**
 * Unlike ProductPrice, this has no cess, vat or otherTax, and it nests a Currency object in place
 * of the separate currency id, symbol and code strings.
 */
@Serializable
data class UpdateProductPriceRequest(
    val priceId: String = "",
    val businessId: String = "",
    val hsn: String = "",
    val taxIncluded: Int = 0,
    val sgst: Double = 0.0,
    val cgst: Double = 0.0,
    val igst: Double = 0.0,
    val discount: Money = Money.ZERO,
    val mrp: Money = Money.ZERO,
    val salePrice: Money = Money.ZERO,
    val price: Money = Money.ZERO,
    val costPrice: Money = Money.ZERO,
    val finalPrice: Money = Money.ZERO,
    val tax: Double = 0.0,
    val currency: Currency = Currency(),
)

@Serializable
data class RetrieveProductPriceRequest(val businessId: String = "")

@Serializable
data class DeleteProductPriceRequest(val priceId: String = "")
