package com.seldaro.example.start

import com.seldaro.business.feature.customer.repository.CustomerRepository
import com.seldaro.commerce.di.clearOnTenantSwitch
import com.seldaro.commerce.feature.cart.handler.CartHandler
import com.seldaro.commerce.feature.cart.network.CartNetwork
import com.seldaro.commerce.feature.cart.network.ICartNetwork
import com.seldaro.commerce.feature.cart.repository.CartRepository
import com.seldaro.commerce.feature.inventory.product.repository.ProductRepository
import com.seldaro.commerce.feature.inventory.repository.InventoryRepository
import com.seldaro.commerce.feature.order.handler.OrderHandler
import com.seldaro.commerce.feature.order.network.IOrderNetwork
import com.seldaro.commerce.feature.order.network.OrderNetwork
import com.seldaro.commerce.feature.order.repository.IOrderRepository
import com.seldaro.commerce.feature.order.repository.OrderRepository
import com.seldaro.commerce.feature.order.sync.OrderSyncHandler
import com.seldaro.commerce.feature.delivery.handler.DeliveryTrackingHandler
import com.seldaro.commerce.feature.delivery.network.DeliveryTrackingNetwork
import com.seldaro.commerce.feature.delivery.network.IDeliveryTrackingNetwork
import com.seldaro.commerce.feature.fulfillment.handler.FulfillmentHandler
import com.seldaro.commerce.feature.fulfillment.network.FulfillmentNetwork
import com.seldaro.commerce.feature.fulfillment.network.IFulfillmentNetwork
import com.seldaro.commerce.feature.fulfillment.repository.FulfillmentRepository
import com.seldaro.commerce.feature.fulfillment.repository.IFulfillmentRepository
import com.seldaro.commerce.feature.returns.handler.ReturnHandler
import com.seldaro.commerce.feature.returns.network.IReturnNetwork
import com.seldaro.commerce.feature.returns.network.ReturnNetwork
import com.seldaro.commerce.feature.returns.repository.ReturnRepository
import com.seldaro.commerce.feature.sale.network.ISaleNetwork
import com.seldaro.commerce.feature.sale.network.SaleNetwork
import com.seldaro.commerce.feature.sale.repository.SaleRepository
import com.seldaro.commerce.feature.sale.sync.SaleSyncHandler
import com.seldaro.storage.feature.sync.Sync
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Orders and checkout (group E), registered the way `di/OrderModule.kt` and `di/CommerceModule`
 * register them, until those modules are in the build.
 */
val groupEModule: Module = module {
    single { CartHandler() }
    single { CartRepository().clearOnTenantSwitch { clear() } }
    single { CartNetwork() } bind ICartNetwork::class

    single { OrderHandler() }
    single { OrderRepository().clearOnTenantSwitch { clear() } } bind IOrderRepository::class
    single { OrderNetwork() } bind IOrderNetwork::class

    // The maker's customer repository (the catalogue repositories come from inventoryModule).
    single { CustomerRepository() }

    single { DeliveryTrackingNetwork() } bind IDeliveryTrackingNetwork::class
    single { DeliveryTrackingHandler() }

    single { FulfillmentHandler() }
    single { FulfillmentNetwork() } bind IFulfillmentNetwork::class
    // No module file registers the repository that FulfillmentHandler resolves.
    single { FulfillmentRepository().clearOnTenantSwitch { clear() } } bind IFulfillmentRepository::class

    single { ReturnHandler() }
    single { ReturnNetwork() } bind IReturnNetwork::class
    single { ReturnRepository().clearOnTenantSwitch { clear() } }

    single { SaleNetwork() } bind ISaleNetwork::class
    single { SaleRepository().clearOnTenantSwitch { clear() } }
}
