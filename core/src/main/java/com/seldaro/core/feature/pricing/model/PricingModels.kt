/*
 * Pricing data: customer groups with a discount percent, quantity price tiers and scheduled prices
 * under a price rule. A request and result for working out a product's price are also here, with
 * every price held as a Double.
 */
package com.seldaro.core.feature.pricing.model

import kotlinx.serialization.Serializable

/**
 * discountPercent is a Double percentage.
 */
@Serializable
data class CustomerGroup(
    val id: String = "",
    val businessId: String = "",
    val name: String = "",
    val discountPercent: Double = 0.0,
)

/**
 * minQuantity is the quantity at which this price starts.
 */
@Serializable
data class PriceTier(
    val id: String = "",
    val productId: String = "",
    val priceRuleId: String = "",
    val minQuantity: Int = 0,
    val price: Double = 0.0,
)

/**
 * scheduleType is a free string, and isActive starts false.
 */
@Serializable
data class PriceSchedule(
    val id: String = "",
    val productId: String = "",
    val priceRuleId: String = "",
    val scheduleType: String = "",
    val isActive: Boolean = false,
    val price: Double = 0.0,
)

/**
 * quantity defaults to 1, and the caller supplies basePrice and the customer group.
 */
@Serializable
data class PriceCalculationRequest(
    val businessId: String = "",
    val productId: String = "",
    val quantity: Int = 1,
    val basePrice: Double = 0.0,
    val customerGroupId: String = "",
)

/**
 * Returns unitPrice, discount and totalPrice as doubles; how they are worked out is not in this
 * code.
 */
@Serializable
data class PriceCalculationResponse(
    val productId: String = "",
    val quantity: Int = 0,
    val unitPrice: Double = 0.0,
    val discount: Double = 0.0,
    val totalPrice: Double = 0.0,
)
