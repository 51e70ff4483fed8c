package com.seldaro.commerce.feature.inventory.viewModel.size

import com.seldaro.core.app.AppViewModel

/** The view model a [SizeHandler][com.seldaro.commerce.feature.inventory.handler.SizeHandler] is attached to. */
class SizeViewModel : AppViewModel()
