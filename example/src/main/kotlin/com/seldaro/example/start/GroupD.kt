package com.seldaro.example.start

import com.seldaro.commerce.di.clearOnTenantSwitch
import com.seldaro.commerce.feature.analytics.handler.InventoryAnalyticsHandler
import com.seldaro.commerce.feature.analytics.network.IInventoryAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.network.InventoryAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.repository.InventoryAnalyticsRepository
import com.seldaro.commerce.feature.bundle.handler.ProductBundleHandler
import com.seldaro.commerce.feature.bundle.network.IProductBundleNetwork
import com.seldaro.commerce.feature.bundle.network.ProductBundleNetwork
import com.seldaro.commerce.feature.bundle.repository.IProductBundleRepository
import com.seldaro.commerce.feature.bundle.repository.ProductBundleRepository
import com.seldaro.commerce.feature.digital.handler.DigitalProductCommerceHandler
import com.seldaro.commerce.feature.digital.network.DigitalProductCommerceNetwork
import com.seldaro.commerce.feature.digital.repository.DigitalProductRepository
import com.seldaro.commerce.feature.inventory.purchaseorder.handler.PurchaseOrderHandler
import com.seldaro.commerce.feature.inventory.purchaseorder.network.IPurchaseOrderNetwork
import com.seldaro.commerce.feature.inventory.purchaseorder.network.PurchaseOrderNetwork
import com.seldaro.commerce.feature.inventory.purchaseorder.repository.PurchaseOrderRepository
import com.seldaro.commerce.feature.inventory.supplier.handler.SupplierHandler
import com.seldaro.commerce.feature.inventory.supplier.network.ISupplierNetwork
import com.seldaro.commerce.feature.inventory.supplier.network.SupplierNetwork
import com.seldaro.commerce.feature.inventory.supplier.repository.SupplierRepository
import com.seldaro.commerce.feature.variant.handler.ProductVariantHandler
import com.seldaro.commerce.feature.variant.network.IProductVariantNetwork
import com.seldaro.commerce.feature.variant.network.ProductVariantNetwork
import com.seldaro.commerce.feature.variant.repository.IProductVariantRepository
import com.seldaro.commerce.feature.variant.repository.ProductVariantRepository
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Group D's classes (sourcing and product structure), registered the way `di/InventoryModule`
 * registers them, until that module comes into the build.
 */
val groupDModule = module {
    // Inventory analytics
    single { InventoryAnalyticsNetwork() } bind IInventoryAnalyticsNetwork::class
    single { InventoryAnalyticsRepository().clearOnTenantSwitch { clear() } }
    single { InventoryAnalyticsHandler() }

    // Supplier
    single { SupplierNetwork() } bind ISupplierNetwork::class
    single { SupplierRepository().clearOnTenantSwitch { clear() } }
    single { SupplierHandler() }

    // Product Bundle
    single { ProductBundleRepository().clearOnTenantSwitch { clear() } } bind IProductBundleRepository::class
    single { ProductBundleHandler() }
    single { ProductBundleNetwork() } bind IProductBundleNetwork::class

    // Digital Product Commerce
    single { DigitalProductCommerceNetwork() }
    single { DigitalProductCommerceHandler() }
    single { DigitalProductRepository().clearOnTenantSwitch { clear() } }

    // Purchase Order
    single { PurchaseOrderNetwork() } bind IPurchaseOrderNetwork::class
    single { PurchaseOrderRepository().clearOnTenantSwitch { clear() } }
    single { PurchaseOrderHandler() }

    // Product Variant
    single { ProductVariantNetwork() } bind IProductVariantNetwork::class
    single { ProductVariantHandler() }
    single { ProductVariantRepository().clearOnTenantSwitch { clear() } } bind IProductVariantRepository::class
}
