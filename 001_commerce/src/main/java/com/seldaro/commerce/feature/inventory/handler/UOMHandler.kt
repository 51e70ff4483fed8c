/*
 * Ties UOMRepository to a DomainHandler typed by UOMViewModel, and looks up both the handler and
 * the repository in Koin's root scope.
 */
package com.seldaro.commerce.feature.inventory.handler

import com.seldaro.commerce.feature.inventory.repository.UOMRepository
import com.seldaro.commerce.feature.inventory.viewModel.uom.UOMViewModel
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class UOMHandler: DomainHandler<UOMViewModel>() {
    
    /**
     * The repository is resolved when the handler is built, so Koin must already define
     * UOMRepository at that point.
     */
    internal val repository: UOMRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    
    companion object {
        fun shared(): UOMHandler {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get()
        }
    }
    
}
