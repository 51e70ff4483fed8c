/*
 * Request and response bodies for sales; each response holds one Sale, or a nullable list for
 * retrieve.
 */
package com.seldaro.core.feature.sale.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.sale.model.Sale
import kotlinx.serialization.Serializable

/**
 * Names the product by productName and sends no productId or tax amounts, though Sale has fields
 * for both.
 */
@Serializable
data class CreateSaleRequest(
    val userId: String = "",
    val businessId: String = "",
    val productName: String = "",
    val quantity: Int = 0,
    val salePrice: Money = Money.ZERO,
    val finalPrice: Money = Money.ZERO,
)

@Serializable
data class RetrieveSaleRequest(val businessId: String = "")

/**
 * Sends only quantity and finalPrice, with no salePrice or tax amounts.
 */
@Serializable
data class UpdateSaleRequest(val id: String = "", val quantity: Int = 0, val finalPrice: Money = Money.ZERO)

/**
 * Names the sale by id alone, without businessId.
 */
@Serializable
data class DeleteSaleRequest(val id: String = "")

@Serializable
data class CreateSaleResponse(val status: String = "", val message: String = "", val payload: Sale? = null)

@Serializable
data class RetrieveSaleResponse(val status: String = "", val message: String = "", val payload: List<Sale>? = null)

@Serializable
data class UpdateSaleResponse(val status: String = "", val message: String = "", val payload: Sale? = null)

@Serializable
data class DeleteSaleResponse(val status: String = "", val message: String = "", val payload: Sale? = null)
