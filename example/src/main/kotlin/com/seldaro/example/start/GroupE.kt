package com.seldaro.example.start

import com.seldaro.commerce.feature.delivery.handler.DeliveryTrackingHandler
import com.seldaro.commerce.feature.delivery.network.DeliveryTrackingNetwork
import com.seldaro.commerce.feature.delivery.network.IDeliveryTrackingNetwork
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Orders and checkout (group E), registered the way `di/OrderModule.kt` and `di/CommerceModule`
 * register them, until those modules are in the build.
 */
val groupEModule: Module = module {
    single { DeliveryTrackingNetwork() } bind IDeliveryTrackingNetwork::class
    single { DeliveryTrackingHandler() }
}
