package com.seldaro.commerce.feature.inventory.viewModel.discount

import com.seldaro.core.app.AppViewModel

/** The view model a [DiscountHandler][com.seldaro.commerce.feature.inventory.handler.DiscountHandler] is attached to. */
class DiscountViewModel : AppViewModel()
