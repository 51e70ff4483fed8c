package com.seldaro.core.feature.coupon.model

import com.seldaro.core.feature.money.Money
import kotlinx.serialization.Serializable

/**
 * A coupon code a store offers. [discountType] is `PERCENTAGE`, `FIXED`, `FREE_SHIPPING` or
 * `BUY_X_GET_Y`; dates are ISO dates (`2026-12-31`), empty for none; empty eligibility lists mean
 * every product, category or customer group; a limit of zero or less means none.
 */
@Serializable
data class CouponCode(
    val id: String = "",
    val code: String = "",
    val name: String = "",
    val discountType: String = "PERCENTAGE",
    val discountValue: Double = 0.0,
    val maximumDiscount: Money = Money.ZERO,
    val minimumOrderValue: Money = Money.ZERO,
    val startDate: String = "",
    val endDate: String = "",
    val usageLimit: Int = 0,
    val usedCount: Int = 0,
    val perCustomerLimit: Int = 0,
    val productIds: List<String> = emptyList(),
    val categoryIds: List<String> = emptyList(),
    val customerGroupIds: List<String> = emptyList(),
    val isActive: Boolean = true,
    val autoApply: Boolean = false,
)

/** One use of a coupon on an order, with the discount it gave. */
@Serializable
data class CouponUsage(
    val couponId: String = "",
    val orderId: String = "",
    val customerId: String = "",
    val discountAmount: Money = Money.ZERO,
)
