package com.seldaro.commerce.feature.inventory.barcode.viewModel

import com.seldaro.core.app.AppViewModel

/** The view model a [BarcodeHandler][com.seldaro.commerce.feature.inventory.barcode.handler.BarcodeHandler] is attached to. */
class BarcodeViewModel : AppViewModel()
