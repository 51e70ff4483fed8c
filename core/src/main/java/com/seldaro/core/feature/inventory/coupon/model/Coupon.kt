/*
 * A coupon that belongs to a business and store. amount is a Long and isDeleted is an Int, both
 * defaulting to 0.
 */
package com.seldaro.core.feature.inventory.coupon.model

import kotlinx.serialization.Serializable

@Serializable
data class Coupon(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
    val amount: Long = 0,
    val isDeleted: Int = 0,
)
