package com.seldaro.example.start

import com.seldaro.commerce.di.clearOnTenantSwitch
import com.seldaro.commerce.feature.inventory.handler.CouponHandler
import com.seldaro.commerce.feature.inventory.network.coupon.ICouponNetwork
import com.seldaro.commerce.feature.inventory.network.coupon.CouponNetwork
import com.seldaro.commerce.feature.inventory.repository.CouponRepository
import com.seldaro.commerce.feature.inventory.repository.ICouponRepository
import com.seldaro.commerce.feature.inventory.handler.DiscountHandler
import com.seldaro.commerce.feature.inventory.network.discount.IDiscountNetwork
import com.seldaro.commerce.feature.inventory.network.discount.DiscountNetwork
import com.seldaro.commerce.feature.inventory.repository.DiscountRepository
import com.seldaro.commerce.feature.inventory.repository.IDiscountRepository
import org.koin.dsl.bind
import org.koin.dsl.module

/** Coupons and discounts, registered the way `di/PromotionModule` does until that module is in. */
val groupBModule = module {
    single { CouponNetwork() } bind ICouponNetwork::class
    single { CouponRepository().clearOnTenantSwitch { clear() } } bind ICouponRepository::class
    single { CouponHandler() }
    single { DiscountNetwork() } bind IDiscountNetwork::class
    single { DiscountRepository().clearOnTenantSwitch { clear() } } bind IDiscountRepository::class
    single { DiscountHandler() }
}
