package com.seldaro.commerce.feature.cart.handler

import com.seldaro.commerce.feature.cart.repository.CartRepository
import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

/**
 * Handles all cart-related domain interactions and logic.
 */
class CartHandler: DomainHandler<CartViewModel>() {

    // ------------------------------------------------------
    // CORE DEPENDENCIES (Injected via Koin)
    // ------------------------------------------------------

    val repository: CartRepository =
        KoinPlatform.getKoin().scopeRegistry.rootScope.get<CartRepository>()

    // ------------------------------------------------------
    // COMPANION FACTORY
    // ------------------------------------------------------

    companion object {

        /** Koin-managed singleton provider */
        fun shared(): CartHandler =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get<CartHandler>()
    }
}
