/*
 * Declares a Koin module that registers the order-side feature classes as singletons, each built
 * by a no-argument constructor, so none of these definitions looks up another through get().
 * Handlers are registered under their concrete type, and most networks are also registered under
 * their interface via bind. Every repository is passed through clearOnTenantSwitch with a lambda
 * that calls its own clear(). Koin creates each instance the first time it is requested and reuses
 * it afterward, except CommerceSync, which is built when Koin starts.
 */
package com.seldaro.commerce.di

import com.seldaro.commerce.CommerceSync
import com.seldaro.commerce.feature.cart.handler.CartHandler
import com.seldaro.commerce.feature.cart.network.CartNetwork
import com.seldaro.commerce.feature.cart.network.ICartNetwork
import com.seldaro.commerce.feature.cart.repository.CartRepository
import com.seldaro.commerce.feature.delivery.network.DeliveryTrackingNetwork
import com.seldaro.commerce.feature.delivery.network.IDeliveryTrackingNetwork
import com.seldaro.commerce.feature.fulfillment.handler.FulfillmentHandler
import com.seldaro.commerce.feature.fulfillment.network.FulfillmentNetwork
import com.seldaro.commerce.feature.fulfillment.network.IFulfillmentNetwork
import com.seldaro.commerce.feature.fulfillment.repository.FulfillmentRepository
import com.seldaro.commerce.feature.fulfillment.repository.IFulfillmentRepository
import com.seldaro.commerce.feature.marketplace.handler.MarketplaceCartHandler
import com.seldaro.commerce.feature.marketplace.network.IMarketplaceNetwork
import com.seldaro.commerce.feature.marketplace.network.MarketplaceNetwork
import com.seldaro.commerce.feature.marketplace.repository.MarketplaceCartRepository
import com.seldaro.commerce.feature.order.handler.OrderHandler
import com.seldaro.commerce.feature.order.network.IOrderNetwork
import com.seldaro.commerce.feature.order.network.OrderNetwork
import com.seldaro.commerce.feature.order.repository.IOrderRepository
import com.seldaro.commerce.feature.order.repository.OrderRepository
import com.seldaro.commerce.feature.preorder.handler.PreOrderHandler
import com.seldaro.commerce.feature.preorder.network.IPreOrderNetwork
import com.seldaro.commerce.feature.preorder.network.PreOrderNetwork
import com.seldaro.commerce.feature.preorder.repository.IPreOrderRepository
import com.seldaro.commerce.feature.preorder.repository.PreOrderRepository
import com.seldaro.commerce.feature.returns.handler.ReturnHandler
import com.seldaro.commerce.feature.returns.network.IReturnNetwork
import com.seldaro.commerce.feature.returns.network.ReturnNetwork
import com.seldaro.commerce.feature.returns.repository.ReturnRepository
import com.seldaro.commerce.feature.sale.network.ISaleNetwork
import com.seldaro.commerce.feature.sale.network.SaleNetwork
import com.seldaro.commerce.feature.sale.repository.SaleRepository
import com.seldaro.commerce.feature.shipping.carrier.handler.ShippingCarrierHandler
import com.seldaro.commerce.feature.shipping.carrier.network.IShippingCarrierNetwork
import com.seldaro.commerce.feature.shipping.carrier.network.ShippingCarrierNetwork
import com.seldaro.commerce.feature.shipping.carrier.repository.ShippingCarrierRepository
import com.seldaro.commerce.feature.subscription.network.CommerceSubscriptionNetwork
import com.seldaro.commerce.feature.subscription.network.ICommerceSubscriptionNetwork
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Order / Cart / Sale / Marketplace / Fulfillment / PreOrder / Return /
 * ShippingCarrier / Subscription — the remaining feature handlers,
 * repositories, networks, plus the SDK's `CommerceSync` init hook.
 */
val orderModule: Module = module {
    // A plain single: it is built the first time something asks for CartHandler, and that same
    // instance is returned to every later caller.
    single { CartHandler() }
    // The value that clearOnTenantSwitch returns is what Koin stores. There is no bind here, so no
    // interface type is added for this repository.
    single { CartRepository().clearOnTenantSwitch { clear() } }
    // bind adds ICartNetwork as a second key for the same definition, so injecting either type
    // yields one shared CartNetwork.
    single { CartNetwork() } bind ICartNetwork::class

    single { OrderHandler() }
    // Unlike the cart repository, this one is also bound to IOrderRepository. The bind applies to
    // the object that clearOnTenantSwitch returned, so interface lookups receive the same wired
    // instance.
    single { OrderRepository().clearOnTenantSwitch { clear() } } bind IOrderRepository::class
    single { OrderNetwork() } bind IOrderNetwork::class
    single { DeliveryTrackingNetwork() } bind IDeliveryTrackingNetwork::class

    single { SaleNetwork() } bind ISaleNetwork::class
    single { SaleRepository().clearOnTenantSwitch { clear() } }

    single { MarketplaceCartHandler() }
    single { MarketplaceNetwork() } bind IMarketplaceNetwork::class
    single { MarketplaceCartRepository().clearOnTenantSwitch { clear() } }

    single { FulfillmentHandler() }
    single { FulfillmentNetwork() } bind IFulfillmentNetwork::class
    single { FulfillmentRepository().clearOnTenantSwitch { clear() } } bind IFulfillmentRepository::class

    single { PreOrderHandler() }
    // The explicit type argument registers this definition under IPreOrderRepository only, so a
    // lookup by the concrete PreOrderRepository class will not find it. This differs from the bind
    // form used for the order and fulfillment repositories.
    single<IPreOrderRepository> { PreOrderRepository().clearOnTenantSwitch { clear() } }
    single { PreOrderNetwork() } bind IPreOrderNetwork::class

    single { ReturnHandler() }
    single { ReturnNetwork() } bind IReturnNetwork::class
    single { ReturnRepository().clearOnTenantSwitch { clear() } }

    single { ShippingCarrierHandler() }
    single { ShippingCarrierNetwork() } bind IShippingCarrierNetwork::class
    single { ShippingCarrierRepository().clearOnTenantSwitch { clear() } }

    single { CommerceSubscriptionNetwork() } bind ICommerceSubscriptionNetwork::class

    // Created eagerly when Koin starts, so CommerceSync.init() runs at startup.
    single<CommerceSync>(createdAtStart = true) {
        // init() runs inside the single's factory, so Koin's caching means it executes once per
        // started Koin container. The CommerceSync object itself is then stored as the instance.
        CommerceSync.init()
        CommerceSync
    }
}
