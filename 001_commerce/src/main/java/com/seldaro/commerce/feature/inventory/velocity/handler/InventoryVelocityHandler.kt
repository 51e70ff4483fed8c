/*
 * Gives inventory velocity a DomainHandler that fetches its InventoryVelocityRepository from
 * SeldaroKoin at construction and returns that same instance from getRepository; shared() resolves
 * the handler from the container.
 */
package com.seldaro.commerce.feature.inventory.velocity.handler

import com.seldaro.commerce.feature.inventory.velocity.repository.InventoryVelocityRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.handler.DomainHandler

public class InventoryVelocityHandler : DomainHandler<Any>() {
    public companion object {
        public fun shared(): InventoryVelocityHandler = SeldaroKoin.get<InventoryVelocityHandler>()
    }

    private val repository: InventoryVelocityRepository = SeldaroKoin.get<InventoryVelocityRepository>()

    public fun getRepository(): InventoryVelocityRepository = repository
}
