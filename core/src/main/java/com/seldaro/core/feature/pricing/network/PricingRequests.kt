/*
 * Bodies for creating and updating customer groups and listing them by business, and for creating,
 * updating, deleting and listing price tiers and price schedules.
 */
package com.seldaro.core.feature.pricing.network

import kotlinx.serialization.Serializable

/**
 * discountPercent defaults to 0.0.
 */
@Serializable
data class CreateCustomerGroupRequest(val businessId: String = "", val name: String = "", val discountPercent: Double = 0.0)

/** Fields left null are not sent, so the backend keeps their stored values. */
@Serializable
data class UpdateCustomerGroupRequest(
    val id: String = "",
    val businessId: String = "",
    val name: String? = null,
    val discountPercent: Double? = null,
)

/**
 * Lists groups by business only.
 */
@Serializable
data class RetrieveCustomerGroupRequest(val businessId: String = "")

/**
 * Ties a tier to both a product and a price rule.
 */
@Serializable
data class CreatePriceTierRequest(
    val productId: String = "",
    val priceRuleId: String = "",
    val minQuantity: Int = 0,
    val price: Double = 0.0,
)

/**
 * Only minQuantity and price can change, each nullable.
 */
@Serializable
data class UpdatePriceTierRequest(val id: String = "", val minQuantity: Int? = null, val price: Double? = null)

/**
 * Deletes by tier id only.
 */
@Serializable
data class DeletePriceTierRequest(val id: String = "")

/**
 * Both filters are nullable, so tiers can be listed by rule, by product or by both.
 */
@Serializable
data class RetrievePriceTierRequest(val priceRuleId: String? = null, val productId: String? = null)

/**
 * isActive defaults to false on creation.
 */
@Serializable
data class CreatePriceScheduleRequest(
    val productId: String = "",
    val priceRuleId: String = "",
    val scheduleType: String = "",
    val isActive: Boolean = false,
    val price: Double = 0.0,
)

/**
 * productId is carried with the id; only isActive and price are nullable.
 */
@Serializable
data class UpdatePriceScheduleRequest(
    val id: String = "",
    val productId: String = "",
    val isActive: Boolean? = null,
    val price: Double? = null,
)

/**
 * isActive is nullable, while the other filters are strings that default to empty.
 */
@Serializable
data class RetrievePriceScheduleRequest(
    val productId: String = "",
    val priceRuleId: String = "",
    val scheduleType: String = "",
    val isActive: Boolean? = null,
)
