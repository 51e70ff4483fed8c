/*
 * Holds a SizeRepository taken from Koin's root scope when the handler is created and returns it
 * from getRepository(); shared() resolves the handler from the same scope.
 */
package com.seldaro.commerce.feature.inventory.handler

import com.seldaro.commerce.feature.inventory.repository.SizeRepository
import com.seldaro.commerce.feature.inventory.viewModel.size.SizeViewModel
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class SizeHandler : DomainHandler<SizeViewModel>() {
    
    private val repository: SizeRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    
    companion object {
        fun shared(): SizeHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }
    
        fun getRepository(): SizeRepository = repository
}
