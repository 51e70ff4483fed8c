package com.seldaro.core.feature.coupon.handler

import com.seldaro.core.feature.coupon.model.CouponCode
import com.seldaro.core.feature.coupon.model.CouponUsage
import com.seldaro.core.feature.money.Money

/** The rules of coupon codes: validity, eligibility, the discount a coupon gives, usage. */
class CouponCodeHandler {

    /** What is wrong with [coupon] as written; empty when it can be saved. */
    fun validate(coupon: CouponCode): List<String> = buildList {
        if (coupon.code.isBlank()) add("Code is required")
        if (coupon.name.isBlank()) add("Name is required")
        when (coupon.discountType) {
            "PERCENTAGE" -> if (coupon.discountValue <= 0 || coupon.discountValue > 100) add("Percentage must be above 0 and at most 100")
            "FIXED" -> if (coupon.discountValue <= 0) add("Discount must be above 0")
            "FREE_SHIPPING", "BUY_X_GET_Y" -> Unit
            else -> add("Unknown discount type ${coupon.discountType}")
        }
        if (coupon.startDate.isNotEmpty() && coupon.endDate.isNotEmpty() && coupon.endDate < coupon.startDate) {
            add("End date is before start date")
        }
    }

    /**
     * The discount on [orderTotal]: a percentage of it (capped by a positive maximum discount) or
     * a fixed amount, never more than the total. Other types discount nothing here.
     */
    fun calculateDiscount(coupon: CouponCode, orderTotal: Money): Money {
        val discount = when (coupon.discountType) {
            "PERCENTAGE" -> orderTotal * (coupon.discountValue / 100)
            "FIXED" -> Money.fromDouble(coupon.discountValue)
            else -> Money.ZERO
        }
        val capped = if (coupon.maximumDiscount.isPositive()) minOf(discount, coupon.maximumDiscount) else discount
        return minOf(capped, orderTotal)
    }

    /** Active, started, not expired, the order reaches the minimum and no usage limit is reached. */
    fun canApply(coupon: CouponCode, orderTotal: Money, currentDateIso: String, customerUsageCount: Int = 0): Boolean =
        coupon.isActive &&
            (coupon.startDate.isEmpty() || currentDateIso >= coupon.startDate) &&
            !isExpired(coupon, currentDateIso) &&
            orderTotal >= coupon.minimumOrderValue &&
            !hasReachedUsageLimit(coupon) &&
            (coupon.perCustomerLimit <= 0 || customerUsageCount < coupon.perCustomerLimit)

    /** Expired once the day is past the end date; a coupon without one never expires. */
    fun isExpired(coupon: CouponCode, currentDateIso: String): Boolean =
        coupon.endDate.isNotEmpty() && currentDateIso.take(10) > coupon.endDate.take(10)

    fun isProductEligible(coupon: CouponCode, productId: String, categoryId: String = ""): Boolean =
        (coupon.productIds.isEmpty() && coupon.categoryIds.isEmpty()) ||
            productId in coupon.productIds ||
            (categoryId.isNotEmpty() && categoryId in coupon.categoryIds)

    fun isCustomerEligible(coupon: CouponCode, customerGroupId: String): Boolean =
        coupon.customerGroupIds.isEmpty() || customerGroupId in coupon.customerGroupIds

    fun hasReachedUsageLimit(coupon: CouponCode): Boolean =
        coupon.usageLimit > 0 && coupon.usedCount >= coupon.usageLimit

    fun totalDiscountApplied(usages: List<CouponUsage>): Money =
        usages.fold(Money.ZERO) { total, usage -> total + usage.discountAmount }
}
