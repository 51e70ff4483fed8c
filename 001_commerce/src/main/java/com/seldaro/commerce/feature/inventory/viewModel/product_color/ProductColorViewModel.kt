package com.seldaro.commerce.feature.inventory.viewModel.product_color

import com.seldaro.core.app.AppViewModel

/** The view model a [ProductColorHandler][com.seldaro.commerce.feature.inventory.handler.ProductColorHandler] is attached to. */
class ProductColorViewModel : AppViewModel()
