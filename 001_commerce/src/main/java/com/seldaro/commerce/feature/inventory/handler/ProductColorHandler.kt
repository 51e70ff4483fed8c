/*
 * Exposes a ProductColorRepository resolved once from Koin's root scope at construction; shared()
 * fetches the handler from that scope too, so both definitions must be registered before either is
 * used.
 */
package com.seldaro.commerce.feature.inventory.handler

import com.seldaro.commerce.feature.inventory.repository.ProductColorRepository
import com.seldaro.commerce.feature.inventory.viewModel.product_color.ProductColorViewModel
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class ProductColorHandler : DomainHandler<ProductColorViewModel>() {
    
    private val repository: ProductColorRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    
    companion object {
        fun shared(): ProductColorHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }
    
        fun getRepository(): ProductColorRepository = repository
}
