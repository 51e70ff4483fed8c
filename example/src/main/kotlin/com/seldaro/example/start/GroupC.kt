package com.seldaro.example.start

import com.seldaro.commerce.di.clearOnTenantSwitch
import com.seldaro.commerce.feature.inventory.health.handler.StockHealthHandler
import com.seldaro.commerce.feature.inventory.health.network.IStockHealthNetwork
import com.seldaro.commerce.feature.inventory.health.network.StockHealthNetwork
import com.seldaro.commerce.feature.inventory.health.repository.StockHealthRepository
import com.seldaro.commerce.feature.inventory.velocity.handler.InventoryVelocityHandler
import com.seldaro.commerce.feature.inventory.velocity.network.IInventoryVelocityNetwork
import com.seldaro.commerce.feature.inventory.velocity.network.InventoryVelocityNetwork
import com.seldaro.commerce.feature.inventory.velocity.repository.InventoryVelocityRepository
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The warehousing classes (group C), registered the way `di/InventoryModule` registers them,
 * until that module is in the build.
 */
val groupCModule = module {
    single { StockHealthNetwork() } bind IStockHealthNetwork::class
    single { StockHealthRepository().clearOnTenantSwitch { clear() } }
    single { StockHealthHandler() }

    single { InventoryVelocityNetwork() } bind IInventoryVelocityNetwork::class
    single { InventoryVelocityRepository().clearOnTenantSwitch { clear() } }
    single { InventoryVelocityHandler() }
}
