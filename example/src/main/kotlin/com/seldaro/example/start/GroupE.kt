package com.seldaro.example.start

import com.seldaro.business.feature.customer.repository.CustomerRepository
import org.koin.core.module.Module
import org.koin.dsl.module

/** What group E's classes need beyond the library's `di` modules: the app's part. */
val groupEModule: Module = module {
    // The maker's customer repository (the catalogue repositories come from inventoryModule).
    single { CustomerRepository() }
}
