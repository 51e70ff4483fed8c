/*
 * Wraps a core coupon handler that does the validation, discount, eligibility, expiry and
 * usage-limit checks, and adds display formatting and list filtering. Most methods pass straight
 * through to that handler. activeCoupons and autoApplicable run the core expiry and applicability
 * checks over a whole list. The formatters read fields of CouponCode directly and never call the
 * core handler.
 */
package com.seldaro.commerce.feature.coupon.handler

import com.seldaro.core.feature.coupon.handler.CouponCodeHandler
import com.seldaro.core.feature.coupon.model.CouponCode
import com.seldaro.core.feature.coupon.model.CouponUsage
import com.seldaro.core.feature.money.Money
import kotlin.math.round
import org.koin.mp.KoinPlatform

/**
 * Commerce handler for coupon codes, wrapping the core CouponCodeHandler
 * with Koin DI support.
 */
class CouponCodeCommerceHandler {

    /**
     * Each instance builds its own core handler, and every delegating method below forwards its
     * call to it.
     */
    private val coreHandler = CouponCodeHandler()

    companion object {
        // Resolves the instance from the root scope of the global Koin container, so Koin must be
        // started with a definition for this class before this is called.
        fun shared(): CouponCodeCommerceHandler {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get<CouponCodeCommerceHandler>()
        }
    }

    fun validate(coupon: CouponCode): List<String> = coreHandler.validate(coupon)

    fun calculateDiscount(coupon: CouponCode, orderTotal: Money): Money =
        coreHandler.calculateDiscount(coupon, orderTotal)

    fun canApply(
        coupon: CouponCode,
        orderTotal: Money,
        currentDateIso: String,
        customerUsageCount: Int = 0,
    ): Boolean = coreHandler.canApply(coupon, orderTotal, currentDateIso, customerUsageCount)

    fun isExpired(coupon: CouponCode, currentDateIso: String): Boolean =
        coreHandler.isExpired(coupon, currentDateIso)

    fun isProductEligible(
        coupon: CouponCode,
        productId: String,
        categoryId: String = "",
    ): Boolean = coreHandler.isProductEligible(coupon, productId, categoryId)

    fun isCustomerEligible(coupon: CouponCode, customerGroupId: String): Boolean =
        coreHandler.isCustomerEligible(coupon, customerGroupId)

    fun hasReachedUsageLimit(coupon: CouponCode): Boolean =
        coreHandler.hasReachedUsageLimit(coupon)

    fun totalDiscountApplied(usages: List<CouponUsage>): Money =
        coreHandler.totalDiscountApplied(usages)

    fun formatDiscountDisplay(coupon: CouponCode): String {
        // Known types get fixed labels. PERCENTAGE drops the fraction, so 12.75 shows "12%". FIXED
        // rounds to two places, so 10.456 becomes 1046/100 and shows "Rs. 10.46". Any other type
        // shows the raw value.
        return when (coupon.discountType) {
            "PERCENTAGE" -> "${coupon.discountValue.toInt()}%"
            "FIXED" -> "Rs. ${round(coupon.discountValue * 100) / 100.0}"
            "FREE_SHIPPING" -> "Free Shipping"
            "BUY_X_GET_Y" -> "Buy X Get Y"
            else -> "${coupon.discountValue}"
        }
    }

    fun formatMinimumOrderDisplay(coupon: CouponCode): String {
        // A zero or negative minimum yields an empty string instead of a label.
        if (!coupon.minimumOrderValue.isPositive()) return ""
        return "Min. order Rs. ${round(coupon.minimumOrderValue.toDouble() * 100) / 100.0}"
    }

    fun formatUsageSummary(coupon: CouponCode): String {
        // A limit of zero or less counts as unlimited; otherwise a limit of 10 with 3 used reads
        // "7 of 10 uses remaining".
        return if (coupon.usageLimit <= 0) {
            "Unlimited uses"
        } else {
            "${coupon.usageLimit - coupon.usedCount} of ${coupon.usageLimit} uses remaining"
        }
    }

    fun filterCoupons(coupons: List<CouponCode>, query: String): List<CouponCode> {
        // An empty query returns the input list itself; otherwise the query is matched
        // case-insensitively as a substring of the name or the code.
        if (query.isEmpty()) return coupons
        return coupons.filter { coupon ->
            coupon.name.contains(query, ignoreCase = true) ||
                coupon.code.contains(query, ignoreCase = true)
        }
    }

    /**
     * A coupon must be flagged active and also not expired on the given date.
     */
    fun activeCoupons(coupons: List<CouponCode>, currentDateIso: String): List<CouponCode> =
        coupons.filter { it.isActive && !coreHandler.isExpired(it, currentDateIso) }

    /**
     * The same customer usage count is checked against every coupon in the list.
     */
    fun autoApplicable(
        coupons: List<CouponCode>,
        orderTotal: Money,
        currentDateIso: String,
        customerUsageCount: Int = 0,
    ): List<CouponCode> =
        coupons.filter { coupon ->
            coupon.autoApply && coreHandler.canApply(coupon, orderTotal, currentDateIso, customerUsageCount)
        }
}
