package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.coupon.model.Coupon
import kotlinx.coroutines.flow.StateFlow

/**
 * Read-only view of coupon state. A null selectedBannerCoupon means no banner coupon is selected.
 */
interface ICouponRepository {

    /**
     * All Coupons in application
     *
     * @return StateFlow<List<Coupon>>
     * */
    val allCoupons: StateFlow<List<Coupon>>

    /**
     * Selected Banner Coupon
     * */
    val selectedBannerCoupon: StateFlow<Coupon?>
}
