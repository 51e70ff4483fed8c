/*
 * An order's fulfilment record and its per-product lines, each tracking the ordered, picked and
 * packed quantities. id is nullable, unlike the other fields.
 */
package com.seldaro.core.feature.fulfillment.model

import kotlinx.serialization.Serializable

@Serializable
data class Fulfillment(
    val id: String? = null,
    val orderId: String = "",
    val businessId: String = "",
    val status: String = "",
    val items: List<FulfillmentItem> = emptyList(),
)

@Serializable
data class FulfillmentItem(
    val productId: String = "",
    val quantity: Int = 0,
    val pickedQuantity: Int = 0,
    val packedQuantity: Int = 0,
)
