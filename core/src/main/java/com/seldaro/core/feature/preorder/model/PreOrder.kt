/*
 * Pre-orders for a product and a product's backorder limits. A pre-order moves through
 * PreOrderStatus and keeps its amounts as doubles. A backorder config compares currentCount with
 * maxAllowed.
 */
package com.seldaro.core.feature.preorder.model

import kotlinx.serialization.Serializable

/** The steps of a pre-order, from placed to fulfilled (or cancelled). */
@Serializable
enum class PreOrderStatus { PENDING, CONFIRMED, AVAILABLE, FULFILLED, CANCELLED }

/**
 * The ids are nullable and the amounts are Double, not Money; status starts at PENDING.
 */
@Serializable
data class PreOrder(
    val id: String? = null,
    val businessId: String? = null,
    val productId: String? = null,
    val customerId: String? = null,
    val quantity: Int = 0,
    val totalAmount: Double = 0.0,
    val depositAmount: Double = 0.0,
    val status: PreOrderStatus = PreOrderStatus.PENDING,
)

/**
 * Starts disabled, with currentCount and maxAllowed at 0.
 */
@Serializable
data class BackorderConfig(
    val id: String? = null,
    val businessId: String? = null,
    val productId: String? = null,
    val enabled: Boolean = false,
    val currentCount: Int = 0,
    val maxAllowed: Int = 0,
)
