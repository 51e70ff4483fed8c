/*
 * Exposes the purchase order repository through a handler that shared() resolves from Koin's root
 * scope.
 */
package com.seldaro.commerce.feature.inventory.purchaseorder.handler

import com.seldaro.commerce.feature.inventory.purchaseorder.repository.PurchaseOrderRepository
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class PurchaseOrderHandler : DomainHandler<Any>() {

    companion object {
        fun shared(): PurchaseOrderHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }

    /**
     * Resolved once, when the handler is constructed, so PurchaseOrderRepository must already be
     * registered in the Koin root scope.
     */
    private val repository: PurchaseOrderRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    fun getRepository(): PurchaseOrderRepository = repository
}
