package com.seldaro.example

import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.di.inventoryModule
import com.seldaro.commerce.di.notificationModule
import com.seldaro.commerce.di.paymentModule
import com.seldaro.commerce.di.orderModule
import com.seldaro.commerce.feature.SetupFeature
import com.seldaro.commerce.feature.setup.network.ISetupNetwork
import com.seldaro.commerce.feature.setup.network.SetupNetwork
import com.seldaro.commerce.di.promotionModule
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * What the app registers besides the library's `di` modules: the maker's store repository, and
 * (until `commerceModule` is in the build) setup, the way that module file registers it.
 */
val startModule: Module = module {
    single { BusinessStoreRepository() }
    single<SetupFeature> { SetupFeature() }
    single<SetupNetwork> { SetupNetwork() } bind ISetupNetwork::class
}

/** Every module the start loads: the library's `di` modules as they come into the build. */
val startModules: List<Module> = listOf(startModule, notificationModule, inventoryModule, promotionModule, paymentModule, com.seldaro.example.start.groupHModule, com.seldaro.example.start.groupEModule, orderModule, com.seldaro.example.start.groupL1Module, com.seldaro.example.start.groupL2Module, com.seldaro.example.start.groupKModule)
