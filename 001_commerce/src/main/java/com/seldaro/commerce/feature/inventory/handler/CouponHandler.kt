package com.seldaro.commerce.feature.inventory.handler

import com.seldaro.commerce.feature.inventory.repository.CouponRepository
import com.seldaro.commerce.feature.inventory.viewModel.coupon.CouponViewModel
import com.seldaro.core.feature.inventory.coupon.model.Coupon
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class CouponHandler : DomainHandler<CouponViewModel>() {
    
    /**
     * Resolved once, when the handler is built, from the Koin root scope, so every call uses this
     * same repository instance.
     */
    private val repository: CouponRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    
    companion object {
        fun shared(): CouponHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }
    
    /**
     * Calculates a discount amount for a coupon.
     */
    fun calculateDiscountAmount(coupon: Coupon, originalPrice: Long): Long {
        // A negative coupon amount is clamped to 0, so it never adds to the price.
        val maxDiscount = coupon.amount.coerceAtLeast(0)
        // The discount never exceeds the price: amount 500 on price 300 gives 300, and amount 200
        // on price 300 gives 200.
        return originalPrice.coerceAtMost(maxDiscount)
    }
    
    /**
     * Validates coupon eligibility - checks if coupon can be applied.
     */
    fun isCouponApplicable(coupon: Coupon): Boolean {
        // isDeleted is a numeric flag; 0 means the coupon is active
        return coupon.isDeleted == 0
    }
    
    /**
     * Filters coupons by name (case-insensitive).
     */
    fun filterCoupons(coupons: List<Coupon>, query: String): List<Coupon> {
        // An empty query returns the input list itself. A query of only spaces is not empty and
        // still filters.
        return if (query.isEmpty()) {
            coupons
        } else {
            coupons.filter { it.name.contains(query, ignoreCase = true) }
        }
    }
    
    fun getRepository(): CouponRepository = repository
}
