/*
 * Checks the coupon handler's rules against one reference coupon and copies of it. The rules cover
 * validation, discounts with caps, auto-apply selection, usage and date limits, eligibility and
 * display strings. No backend call is made: amounts are Money built by rs, and dates are passed as
 * strings, which may carry a time part.
 */
package com.seldaro.commerce.feature.coupon

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.coupon.handler.CouponCodeCommerceHandler
import com.seldaro.core.feature.coupon.model.CouponCode
import com.seldaro.core.feature.coupon.model.CouponUsage
import com.seldaro.core.feature.money.Money
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CouponCodeJobTest {
    init { TestStart.ensure() }

    private val handler = CouponCodeCommerceHandler.shared()
    private fun rs(amount: Double) = Money.fromDouble(amount)
    /**
     * The coupon names no discount type, yet 20.0 yields 20%, so it is treated as a percentage. It
     * is capped at 150 with a 500 minimum, has 3 of 10 uses taken and allows 2 uses per customer.
     */
    private val fest = CouponCode(id = "c1", code = "FEST20", name = "Festive", discountValue = 20.0, maximumDiscount = rs(150.0),
        minimumOrderValue = rs(500.0), endDate = "2026-12-31", usageLimit = 10, usedCount = 3, perCustomerLimit = 2, autoApply = true)

    @Test
    fun `a coupon is checked, applied and shown`() {
        assertEquals(emptyList(), handler.validate(fest))
        // 20% of 600 is 120, which is under the 150 cap.
        assertEquals(rs(120.0), handler.calculateDiscount(fest, rs(600.0)))
        // Only the copy with autoApply true is picked, for an order that meets the minimum on a
        // day inside the coupon's range.
        assertEquals(listOf(fest), handler.autoApplicable(listOf(fest, fest.copy(autoApply = false)), rs(600.0), "2026-12-17"))
        assertEquals(rs(200.5), handler.totalDiscountApplied(listOf(CouponUsage(discountAmount = rs(120.0)), CouponUsage(discountAmount = rs(80.5)))))
        // "7 of 10" is usageLimit 10 minus usedCount 3.
        assertEquals("20% / Min. order Rs. 500.0 / 7 of 10 uses remaining",
            "${handler.formatDiscountDisplay(fest)} / ${handler.formatMinimumOrderDisplay(fest)} / ${handler.formatUsageSummary(fest)}")
    }

    @Test
    fun `discounts are capped by the maximum and never exceed the order`() {
        // 20% of 1000 is 200, which is cut to the 150 maximum.
        assertEquals(rs(150.0), handler.calculateDiscount(fest, rs(1000.0)))
        // A FIXED 50 on a 30 order gives 30, so the discount never exceeds the order.
        // FREE_SHIPPING gives no money discount.
        assertEquals(rs(30.0), handler.calculateDiscount(CouponCode(discountType = "FIXED", discountValue = 50.0), rs(30.0)))
        assertEquals(Money.ZERO, handler.calculateDiscount(fest.copy(discountType = "FREE_SHIPPING"), rs(600.0)))
    }

    @Test
    fun `a coupon stops applying below the minimum, past its limits, before its start and after its end day`() {
        // An order of exactly the minimum passes, a time on the end day still counts as within it,
        // and one prior use is under the per-customer limit of 2.
        assertTrue(handler.canApply(fest, rs(500.0), "2026-12-31T23:00:00", customerUsageCount = 1))
        assertFalse(handler.canApply(fest, rs(499.99), "2026-12-17"))
        assertFalse(handler.canApply(fest, rs(600.0), "2026-12-17", customerUsageCount = 2))
        assertFalse(handler.canApply(fest.copy(usedCount = 10), rs(600.0), "2026-12-17"))
        assertFalse(handler.canApply(fest.copy(startDate = "2026-12-20"), rs(600.0), "2026-12-17"))
        assertTrue(handler.isExpired(fest, "2027-01-01"))
        // A usageLimit of 0 means no limit, so 99 uses never reach it.
        assertTrue(handler.hasReachedUsageLimit(fest.copy(usedCount = 10)) && !handler.hasReachedUsageLimit(fest.copy(usageLimit = 0, usedCount = 99)))
    }

    @Test
    fun `eligibility follows the coupon's products, categories and customer groups, open when none are named`() {
        val shoes = fest.copy(productIds = listOf("p1"), categoryIds = listOf("shoes"), customerGroupIds = listOf("vip"))
        // A product qualifies by its id or by its category. The second argument is the product id
        // and the optional third is the category.
        assertTrue(handler.isProductEligible(shoes, "p1") && handler.isProductEligible(shoes, "p2", "shoes"))
        assertFalse(handler.isProductEligible(shoes, "p2", "bags"))
        assertTrue(handler.isProductEligible(fest, "any") && handler.isCustomerEligible(fest, "any"))
        assertFalse(handler.isCustomerEligible(shoes, "regular"))
        assertEquals(listOf("Percentage must be above 0 and at most 100"), handler.validate(fest.copy(discountValue = 120.0)))
    }
}
