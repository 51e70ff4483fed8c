/*
 * Keeps the full coupon list and the coupon chosen for the banner as two unrelated state flows.
 * Internal suspend emitters write them, and other code reads them through read-only StateFlow
 * views. clear() resets both to an empty list and null.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.coupon.model.Coupon
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CouponRepository : ICouponRepository {

    private val _allCouponsState: MutableStateFlow<List<Coupon>> = MutableStateFlow(mutableListOf())
    override val allCoupons: StateFlow<List<Coupon>>
        get() = _allCouponsState

    /**
     * Emitting a list equal to the current one reaches no collector, because StateFlow skips
     * values that are equal by equals.
     */
    internal suspend fun emitAllCouponsState(value: List<Coupon>) {
        _allCouponsState.emit(value)
    }

    /**
     * Selected Banner Coupon
     * */
    private val _selectedBannerCouponState = MutableStateFlow<Coupon?>(null)

    override val selectedBannerCoupon: StateFlow<Coupon?>
        get() = _selectedBannerCouponState

    internal suspend fun emitSelectedBannerCouponState(value: Coupon?) {
        _selectedBannerCouponState.emit(value)
    }

    fun clear() {
        _allCouponsState.value = mutableListOf()
        _selectedBannerCouponState.value = null
    }
}
