package com.seldaro.example

import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.di.commerceModule
import org.koin.core.module.Module
import org.koin.dsl.module

/** What the app registers besides the library's `di` modules: the maker's store repository. */
val startModule: Module = module {
    single { BusinessStoreRepository() }
}

/** Every module the start loads: `commerceModule` (which includes the other `di` modules) and what the app adds. */
val startModules: List<Module> = listOf(startModule, commerceModule, com.seldaro.example.start.customerModule, com.seldaro.example.start.printerModule, com.seldaro.example.start.auditLogAndAnalyticsModule)
