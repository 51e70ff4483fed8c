package com.seldaro.example.start

import com.seldaro.business.feature.customer.repository.CustomerRepository
import com.seldaro.commerce.feature.delivery.handler.DeliveryTrackingHandler
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * What group E's classes need beyond `di/OrderModule.kt`, registered the way `di/CommerceModule`
 * registers them, until that module is in the build.
 */
val groupEModule: Module = module {
    // The maker's customer repository (the catalogue repositories come from inventoryModule).
    single { CustomerRepository() }

    single { DeliveryTrackingHandler() }
}
