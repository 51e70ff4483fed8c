package com.seldaro.commerce.di

import com.seldaro.commerce.feature.analytics.handler.InventoryAnalyticsHandler
import com.seldaro.commerce.feature.analytics.network.InventoryAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.repository.InventoryAnalyticsRepository
import com.seldaro.commerce.feature.bundle.handler.ProductBundleHandler
import com.seldaro.commerce.feature.bundle.network.ProductBundleNetwork
import com.seldaro.commerce.feature.bundle.repository.ProductBundleRepository
import com.seldaro.commerce.feature.digital.handler.DigitalProductCommerceHandler
import com.seldaro.commerce.feature.digital.network.DigitalProductCommerceNetwork
import com.seldaro.commerce.feature.digital.repository.DigitalProductRepository
import com.seldaro.commerce.feature.inventory.binAssignment.handler.BinAssignmentHandler
import com.seldaro.commerce.feature.inventory.binAssignment.network.BinAssignmentNetwork
import com.seldaro.commerce.feature.inventory.binAssignment.repository.BinAssignmentRepository
import com.seldaro.commerce.feature.inventory.health.handler.StockHealthHandler
import com.seldaro.commerce.feature.inventory.health.network.StockHealthNetwork
import com.seldaro.commerce.feature.inventory.health.repository.StockHealthRepository
import com.seldaro.commerce.feature.inventory.location.handler.StorageLocationHandler
import com.seldaro.commerce.feature.inventory.location.network.StorageLocationNetwork
import com.seldaro.commerce.feature.inventory.location.repository.StorageLocationRepository
import com.seldaro.commerce.feature.inventory.notification.handler.InventoryNotificationHandler
import com.seldaro.commerce.feature.inventory.notification.repository.InventoryNotificationRepository
import com.seldaro.commerce.feature.inventory.productPrice.network.ProductPriceNetwork
import com.seldaro.commerce.feature.inventory.productPrice.repository.ProductPriceRepository
import com.seldaro.commerce.feature.inventory.productSubCategory.network.ProductSubCategoryNetwork
import com.seldaro.commerce.feature.inventory.purchaseorder.handler.PurchaseOrderHandler
import com.seldaro.commerce.feature.inventory.purchaseorder.network.PurchaseOrderNetwork
import com.seldaro.commerce.feature.inventory.purchaseorder.repository.PurchaseOrderRepository
import com.seldaro.commerce.feature.inventory.supplier.handler.SupplierHandler
import com.seldaro.commerce.feature.inventory.supplier.network.SupplierNetwork
import com.seldaro.commerce.feature.inventory.supplier.repository.SupplierRepository
import com.seldaro.commerce.feature.inventory.transferOrder.handler.TransferOrderHandler
import com.seldaro.commerce.feature.inventory.transferOrder.network.TransferOrderNetwork
import com.seldaro.commerce.feature.inventory.transferOrder.repository.TransferOrderRepository
import com.seldaro.commerce.feature.inventory.velocity.handler.InventoryVelocityHandler
import com.seldaro.commerce.feature.inventory.velocity.network.InventoryVelocityNetwork
import com.seldaro.commerce.feature.inventory.velocity.repository.InventoryVelocityRepository
import com.seldaro.commerce.feature.inventory.warehouse.handler.WarehouseHandler
import com.seldaro.commerce.feature.inventory.warehouse.network.WarehouseNetwork
import com.seldaro.commerce.feature.inventory.warehouseStock.handler.WarehouseStockHandler
import com.seldaro.commerce.feature.inventory.warehouseStock.network.WarehouseStockNetwork
import com.seldaro.commerce.feature.variant.handler.ProductVariantHandler
import com.seldaro.commerce.feature.variant.network.ProductVariantNetwork
import com.seldaro.commerce.feature.variant.repository.ProductVariantRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Koin definition functions for the inventory module.
// Each function builds one inventory-related network, handler or repository for the
// module; repositories are wrapped so they are cleared on tenant switch.
private fun provideProductSubCategoryNetwork(scope: Scope, parameters: ParametersHolder): ProductSubCategoryNetwork =
    ProductSubCategoryNetwork()

/**
 * Neither scope nor parameters is read. The two-argument shape matches Koin's definition type, a
 * Scope receiver plus a ParametersHolder, so each function can be passed by reference wherever a
 * definition lambda is expected.
 */
private fun provideProductPriceNetwork(scope: Scope, parameters: ParametersHolder): ProductPriceNetwork =
    ProductPriceNetwork()

/**
 * Repositories are the only objects here passed through clearOnTenantSwitch. The declared return
 * type means the result must still be usable as a ProductPriceRepository by whoever resolves it. A
 * new repository provider should follow the same pattern, or its contents will not be cleared when
 * the tenant changes.
 */
private fun provideProductPriceRepository(scope: Scope, parameters: ParametersHolder): ProductPriceRepository =
    ProductPriceRepository().clearOnTenantSwitch { clear() }

/**
 * Handlers and networks are built with no constructor arguments and no lookups in scope, so none
 * of them depends on any other definition being resolved first.
 */
private fun provideInventoryAnalyticsHandler(scope: Scope, parameters: ParametersHolder): InventoryAnalyticsHandler =
    InventoryAnalyticsHandler()

private fun provideInventoryAnalyticsNetwork(scope: Scope, parameters: ParametersHolder): InventoryAnalyticsNetwork =
    InventoryAnalyticsNetwork()

private fun provideInventoryAnalyticsRepository(scope: Scope, parameters: ParametersHolder): InventoryAnalyticsRepository =
    InventoryAnalyticsRepository().clearOnTenantSwitch { clear() }

/**
 * Each call constructs a fresh instance. Nothing in this function caches it.
 */
private fun provideSupplierHandler(scope: Scope, parameters: ParametersHolder): SupplierHandler = SupplierHandler()

private fun provideSupplierNetwork(scope: Scope, parameters: ParametersHolder): SupplierNetwork = SupplierNetwork()

private fun provideSupplierRepository(scope: Scope, parameters: ParametersHolder): SupplierRepository =
    SupplierRepository().clearOnTenantSwitch { clear() }

private fun providePurchaseOrderHandler(scope: Scope, parameters: ParametersHolder): PurchaseOrderHandler =
    PurchaseOrderHandler()

private fun providePurchaseOrderNetwork(scope: Scope, parameters: ParametersHolder): PurchaseOrderNetwork =
    PurchaseOrderNetwork()

private fun providePurchaseOrderRepository(scope: Scope, parameters: ParametersHolder): PurchaseOrderRepository =
    PurchaseOrderRepository().clearOnTenantSwitch { clear() }

private fun provideInventoryVelocityHandler(scope: Scope, parameters: ParametersHolder): InventoryVelocityHandler =
    InventoryVelocityHandler()

private fun provideInventoryVelocityNetwork(scope: Scope, parameters: ParametersHolder): InventoryVelocityNetwork =
    InventoryVelocityNetwork()

private fun provideInventoryVelocityRepository(scope: Scope, parameters: ParametersHolder): InventoryVelocityRepository =
    InventoryVelocityRepository().clearOnTenantSwitch { clear() }

private fun provideStockHealthHandler(scope: Scope, parameters: ParametersHolder): StockHealthHandler =
    StockHealthHandler()

private fun provideStockHealthNetwork(scope: Scope, parameters: ParametersHolder): StockHealthNetwork =
    StockHealthNetwork()

private fun provideStockHealthRepository(scope: Scope, parameters: ParametersHolder): StockHealthRepository =
    StockHealthRepository().clearOnTenantSwitch { clear() }

private fun provideInventoryNotificationHandler(scope: Scope, parameters: ParametersHolder): InventoryNotificationHandler =
    InventoryNotificationHandler()

private fun provideInventoryNotificationRepository(scope: Scope, parameters: ParametersHolder): InventoryNotificationRepository =
    InventoryNotificationRepository().clearOnTenantSwitch { clear() }

/**
 * Declaration order in this file does not matter. No provider resolves another through scope, so
 * reordering or regrouping these functions changes nothing.
 */
private fun provideProductBundleRepository(scope: Scope, parameters: ParametersHolder): ProductBundleRepository =
    ProductBundleRepository().clearOnTenantSwitch { clear() }

private fun provideProductBundleHandler(scope: Scope, parameters: ParametersHolder): ProductBundleHandler =
    ProductBundleHandler()

private fun provideProductBundleNetwork(scope: Scope, parameters: ParametersHolder): ProductBundleNetwork =
    ProductBundleNetwork()

private fun provideProductVariantNetwork(scope: Scope, parameters: ParametersHolder): ProductVariantNetwork =
    ProductVariantNetwork()

private fun provideProductVariantHandler(scope: Scope, parameters: ParametersHolder): ProductVariantHandler =
    ProductVariantHandler()

private fun provideProductVariantRepository(scope: Scope, parameters: ParametersHolder): ProductVariantRepository =
    ProductVariantRepository().clearOnTenantSwitch { clear() }

private fun provideBinAssignmentHandler(scope: Scope, parameters: ParametersHolder): BinAssignmentHandler =
    BinAssignmentHandler()

private fun provideBinAssignmentRepository(scope: Scope, parameters: ParametersHolder): BinAssignmentRepository =
    BinAssignmentRepository().clearOnTenantSwitch { clear() }

private fun provideBinAssignmentNetwork(scope: Scope, parameters: ParametersHolder): BinAssignmentNetwork =
    BinAssignmentNetwork()

private fun provideStorageLocationHandler(scope: Scope, parameters: ParametersHolder): StorageLocationHandler =
    StorageLocationHandler()

private fun provideStorageLocationRepository(scope: Scope, parameters: ParametersHolder): StorageLocationRepository =
    StorageLocationRepository().clearOnTenantSwitch { clear() }

private fun provideStorageLocationNetwork(scope: Scope, parameters: ParametersHolder): StorageLocationNetwork =
    StorageLocationNetwork()

private fun provideDigitalProductCommerceHandler(scope: Scope, parameters: ParametersHolder): DigitalProductCommerceHandler =
    DigitalProductCommerceHandler()

private fun provideDigitalProductCommerceNetwork(scope: Scope, parameters: ParametersHolder): DigitalProductCommerceNetwork =
    DigitalProductCommerceNetwork()

/**
 * The clear() block is the only per-tenant handling applied here. Handlers and networks built
 * alongside it get no tenant-switch hook of their own.
 */
private fun provideDigitalProductRepository(scope: Scope, parameters: ParametersHolder): DigitalProductRepository =
    DigitalProductRepository().clearOnTenantSwitch { clear() }

private fun provideTransferOrderHandler(scope: Scope, parameters: ParametersHolder): TransferOrderHandler =
    TransferOrderHandler()

private fun provideTransferOrderRepository(scope: Scope, parameters: ParametersHolder): TransferOrderRepository =
    TransferOrderRepository().clearOnTenantSwitch { clear() }

private fun provideTransferOrderNetwork(scope: Scope, parameters: ParametersHolder): TransferOrderNetwork =
    TransferOrderNetwork()

private fun provideWarehouseHandler(scope: Scope, parameters: ParametersHolder): WarehouseHandler = WarehouseHandler()

private fun provideWarehouseNetwork(scope: Scope, parameters: ParametersHolder): WarehouseNetwork = WarehouseNetwork()

private fun provideWarehouseStockHandler(scope: Scope, parameters: ParametersHolder): WarehouseStockHandler =
    WarehouseStockHandler()

private fun provideWarehouseStockNetwork(scope: Scope, parameters: ParametersHolder): WarehouseStockNetwork =
    WarehouseStockNetwork()
