/*
 * Wraps transfer-order state in a DomainHandler that pulls its repository from SeldaroKoin once,
 * at construction, and hands it out through getRepository; shared() resolves the handler itself
 * from the same container.
 */
package com.seldaro.commerce.feature.inventory.transferOrder.handler

import com.seldaro.commerce.feature.inventory.transferOrder.repository.TransferOrderRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.handler.DomainHandler

public class TransferOrderHandler : DomainHandler<Any>() {
    public companion object {
        public fun shared(): TransferOrderHandler = SeldaroKoin.get<TransferOrderHandler>()
    }

    private val repository: TransferOrderRepository = SeldaroKoin.get<TransferOrderRepository>()

    public fun getRepository(): TransferOrderRepository = repository
}
