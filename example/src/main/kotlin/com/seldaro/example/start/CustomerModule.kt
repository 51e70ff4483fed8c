package com.seldaro.example.start

import com.seldaro.business.feature.customer.repository.CustomerRepository
import org.koin.core.module.Module
import org.koin.dsl.module

/** What the cart needs beyond the library's `di` modules: the app's part. */
val customerModule: Module = module {
    // The maker's customer repository (the catalogue repositories come from inventoryModule).
    single { CustomerRepository() }
}
