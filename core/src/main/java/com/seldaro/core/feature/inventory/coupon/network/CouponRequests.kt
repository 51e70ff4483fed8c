/*
 * Request and reply pairs for coupons: retrieve, create and update. The retrieve reply's payload
 * is a nullable list.
 */
package com.seldaro.core.feature.inventory.coupon.network

import com.seldaro.core.feature.inventory.coupon.model.Coupon
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveCouponRequest(val businessId: String = "", val storeId: String = "")

@Serializable
data class RetrieveCouponResponse(val status: String = "", val message: String = "", val payload: List<Coupon>? = null)

/**
 * isDeleted is part of the create body and defaults to 0.
 */
@Serializable
data class CreateCouponRequest(
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
    val amount: Long = 0,
    val isDeleted: Int = 0,
)

@Serializable
data class CreateCouponResponse(val status: String = "", val message: String = "", val payload: Coupon? = null)

/**
 * The update sends the full coupon, including amount and isDeleted, rather than only the changed
 * fields.
 */
@Serializable
data class UpdateCouponRequest(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
    val amount: Long = 0,
    val isDeleted: Int = 0,
)

@Serializable
data class UpdateCouponResponse(val status: String = "", val message: String = "", val payload: Coupon? = null)
