package com.seldaro.commerce.feature.inventory.viewModel.uom

import com.seldaro.core.app.AppViewModel

/** The view model a [UOMHandler][com.seldaro.commerce.feature.inventory.handler.UOMHandler] is attached to. */
class UOMViewModel : AppViewModel()
