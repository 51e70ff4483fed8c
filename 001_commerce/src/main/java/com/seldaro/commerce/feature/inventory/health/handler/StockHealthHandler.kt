/*
 * Pairs StockHealthRepository with a DomainHandler typed by Any, and looks up both the handler and
 * the repository in Koin's root scope.
 */
package com.seldaro.commerce.feature.inventory.health.handler

import com.seldaro.commerce.feature.inventory.health.repository.StockHealthRepository
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class StockHealthHandler: DomainHandler<Any>() {
    
    /**
     * The repository is resolved at construction, so Koin must define StockHealthRepository before
     * shared() is first called.
     */
    val repository: StockHealthRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    
    companion object {
        fun shared(): StockHealthHandler {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get()
        }
    }
    
}
