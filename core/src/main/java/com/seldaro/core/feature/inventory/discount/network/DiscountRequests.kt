/*
 * Wire shapes for listing, creating and updating discounts: each request carries the business and
 * store scope, and each response wraps a status, a message and a nullable payload of Discount
 * data.
 */
package com.seldaro.core.feature.inventory.discount.network

import com.seldaro.core.feature.inventory.discount.model.Discount
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveDiscountRequest(val businessId: String = "", val storeId: String = "")

/**
 * Payload is null, not an empty list, when the response has no payload field.
 */
@Serializable
data class RetrieveDiscountResponse(val status: String = "", val message: String = "", val payload: List<Discount>? = null)

@Serializable
data class CreateDiscountRequest(
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
)

@Serializable
data class CreateDiscountResponse(val status: String = "", val message: String = "", val payload: Discount? = null)

/**
 * Same fields as the create request plus id, which names the discount to change.
 */
@Serializable
data class UpdateDiscountRequest(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
)

@Serializable
data class UpdateDiscountResponse(val status: String = "", val message: String = "", val payload: Discount? = null)
