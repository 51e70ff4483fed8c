package com.seldaro.commerce.feature.inventory.viewModel.inventory

import com.seldaro.core.app.AppViewModel

/** The view model a [InventoryHandler][com.seldaro.commerce.feature.inventory.handler.InventoryHandler] is attached to. */
class InventoryViewModel : AppViewModel()
