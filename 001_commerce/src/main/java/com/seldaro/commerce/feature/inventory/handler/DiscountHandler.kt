/*
 * Exposes a DiscountRepository resolved once from Koin's root scope when the handler is built;
 * shared() resolves the handler itself from that same scope, so Koin must already hold both
 * definitions.
 */
package com.seldaro.commerce.feature.inventory.handler

import com.seldaro.commerce.feature.inventory.repository.DiscountRepository
import com.seldaro.commerce.feature.inventory.viewModel.discount.DiscountViewModel
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class DiscountHandler : DomainHandler<DiscountViewModel>() {
    
    private val repository: DiscountRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    
    companion object {
        fun shared(): DiscountHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }
    
        fun getRepository(): DiscountRepository = repository
}
