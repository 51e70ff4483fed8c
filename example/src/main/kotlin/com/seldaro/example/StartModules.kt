package com.seldaro.example

import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.di.clearOnTenantSwitch
import com.seldaro.commerce.di.notificationModule
import com.seldaro.commerce.feature.SetupFeature
import com.seldaro.commerce.feature.inventory.brand.handler.BrandHandler
import com.seldaro.commerce.feature.inventory.brand.network.BrandNetwork
import com.seldaro.commerce.feature.inventory.brand.network.IBrandNetwork
import com.seldaro.commerce.feature.inventory.brand.repository.BrandRepository
import com.seldaro.commerce.feature.inventory.brand.repository.IBrandRepository
import com.seldaro.commerce.feature.setup.network.ISetupNetwork
import com.seldaro.commerce.feature.setup.network.SetupNetwork
import com.seldaro.example.start.groupBModule
import com.seldaro.example.start.groupGModule
import com.seldaro.example.start.groupKModule
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * What the app registers besides the library's `di` modules: the maker's store repository, and
 * (until `commerceModule` and `inventoryModule` are in the build) setup and brands, the way
 * those module files register them.
 */
val startModule: Module = module {
    single { BusinessStoreRepository() }
    single<SetupFeature> { SetupFeature() }
    single<SetupNetwork> { SetupNetwork() } bind ISetupNetwork::class
    single { BrandNetwork() } bind IBrandNetwork::class
    single { BrandRepository().clearOnTenantSwitch { clear() } } bind IBrandRepository::class
    single { BrandHandler() }
}

/** Every module the start loads: the library's `di` modules as they come into the build. */
val startModules: List<Module> = listOf(startModule, groupGModule, com.seldaro.example.start.groupCModule, groupBModule, notificationModule, com.seldaro.example.start.groupDModule, groupKModule)
