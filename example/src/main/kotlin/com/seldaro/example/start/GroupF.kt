package com.seldaro.example.start

import com.seldaro.commerce.di.clearOnTenantSwitch
import com.seldaro.commerce.feature.marketplace.handler.MarketplaceCartHandler
import com.seldaro.commerce.feature.marketplace.network.IMarketplaceNetwork
import com.seldaro.commerce.feature.marketplace.network.MarketplaceNetwork
import com.seldaro.commerce.feature.marketplace.repository.MarketplaceCartRepository
import com.seldaro.commerce.feature.preorder.handler.PreOrderHandler
import com.seldaro.commerce.feature.preorder.network.IPreOrderNetwork
import com.seldaro.commerce.feature.preorder.network.PreOrderNetwork
import com.seldaro.commerce.feature.preorder.repository.IPreOrderRepository
import com.seldaro.commerce.feature.preorder.repository.PreOrderRepository
import com.seldaro.commerce.feature.shipping.carrier.handler.ShippingCarrierHandler
import com.seldaro.commerce.feature.shipping.carrier.network.IShippingCarrierNetwork
import com.seldaro.commerce.feature.shipping.carrier.network.ShippingCarrierNetwork
import com.seldaro.commerce.feature.shipping.carrier.repository.ShippingCarrierRepository
import com.seldaro.commerce.feature.subscription.network.CommerceSubscriptionNetwork
import com.seldaro.commerce.feature.subscription.network.ICommerceSubscriptionNetwork
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The order extras (group F), registered the way `di/OrderModule` registers them, until that
 * module is in the build.
 */
val groupFModule = module {
    single { PreOrderHandler() }
    single<IPreOrderRepository> { PreOrderRepository().clearOnTenantSwitch { clear() } }
    single { PreOrderNetwork() } bind IPreOrderNetwork::class

    single { MarketplaceCartHandler() }
    single { MarketplaceNetwork() } bind IMarketplaceNetwork::class
    single { MarketplaceCartRepository().clearOnTenantSwitch { clear() } }

    single { ShippingCarrierHandler() }
    single { ShippingCarrierNetwork() } bind IShippingCarrierNetwork::class
    // The handler takes its repository from Koin, which `di/OrderModule` does not register.
    single { ShippingCarrierRepository().clearOnTenantSwitch { clear() } }

    single { CommerceSubscriptionNetwork() } bind ICommerceSubscriptionNetwork::class
}
