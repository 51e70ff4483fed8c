package com.seldaro.commerce.feature.inventory.viewModel.coupon

import com.seldaro.core.app.AppViewModel

/** The view model a [CouponHandler][com.seldaro.commerce.feature.inventory.handler.CouponHandler] is attached to. */
class CouponViewModel : AppViewModel()
