package com.seldaro.commerce.di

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
import com.seldaro.commerce.feature.digital.network.IDigitalProductCommerceNetwork
import com.seldaro.commerce.feature.digital.repository.DigitalProductRepository
import com.seldaro.commerce.feature.inventory.audit.handler.StockAuditHandler
import com.seldaro.commerce.feature.inventory.audit.network.IStockAuditNetwork
import com.seldaro.commerce.feature.inventory.audit.network.StockAuditNetwork
import com.seldaro.commerce.feature.inventory.audit.repository.StockAuditRepository
import com.seldaro.commerce.feature.inventory.barcode.handler.BarcodeHandler
import com.seldaro.commerce.feature.inventory.barcode.network.BarcodeNetwork
import com.seldaro.commerce.feature.inventory.barcode.network.IBarcodeNetwork
import com.seldaro.commerce.feature.inventory.barcode.repository.BarcodeRepository
import com.seldaro.commerce.feature.inventory.batch.handler.InventoryBatchHandler
import com.seldaro.commerce.feature.inventory.batch.network.IInventoryBatchNetwork
import com.seldaro.commerce.feature.inventory.batch.network.InventoryBatchNetwork
import com.seldaro.commerce.feature.inventory.batch.repository.InventoryBatchRepository
import com.seldaro.commerce.feature.inventory.binAssignment.handler.BinAssignmentHandler
import com.seldaro.commerce.feature.inventory.binAssignment.network.BinAssignmentNetwork
import com.seldaro.commerce.feature.inventory.binAssignment.network.IBinAssignmentNetwork
import com.seldaro.commerce.feature.inventory.binAssignment.repository.BinAssignmentRepository
import com.seldaro.commerce.feature.inventory.brand.handler.BrandHandler
import com.seldaro.commerce.feature.inventory.brand.network.BrandNetwork
import com.seldaro.commerce.feature.inventory.brand.network.IBrandNetwork
import com.seldaro.commerce.feature.inventory.brand.repository.BrandRepository
import com.seldaro.commerce.feature.inventory.brand.repository.IBrandRepository
import com.seldaro.commerce.feature.inventory.handler.InventoryHandler
import com.seldaro.commerce.feature.inventory.handler.ProductColorHandler
import com.seldaro.commerce.feature.inventory.handler.SizeHandler
import com.seldaro.commerce.feature.inventory.handler.TagHandler
import com.seldaro.commerce.feature.inventory.handler.UOMHandler
import com.seldaro.commerce.feature.inventory.health.handler.StockHealthHandler
import com.seldaro.commerce.feature.inventory.health.network.IStockHealthNetwork
import com.seldaro.commerce.feature.inventory.health.network.StockHealthNetwork
import com.seldaro.commerce.feature.inventory.health.repository.StockHealthRepository
import com.seldaro.commerce.feature.inventory.location.handler.StorageLocationHandler
import com.seldaro.commerce.feature.inventory.location.network.IStorageLocationNetwork
import com.seldaro.commerce.feature.inventory.location.network.StorageLocationNetwork
import com.seldaro.commerce.feature.inventory.location.repository.StorageLocationRepository
import com.seldaro.commerce.feature.inventory.network.inventory.IInventoryNetwork
import com.seldaro.commerce.feature.inventory.network.inventory.InventoryNetwork
import com.seldaro.commerce.feature.inventory.network.product_color.IProductColorNetwork
import com.seldaro.commerce.feature.inventory.network.product_color.ProductColorNetwork
import com.seldaro.commerce.feature.inventory.network.size.ISizeNetwork
import com.seldaro.commerce.feature.inventory.network.size.SizeNetwork
import com.seldaro.commerce.feature.inventory.network.tag.ITagNetwork
import com.seldaro.commerce.feature.inventory.network.tag.TagNetwork
import com.seldaro.commerce.feature.inventory.network.uom.IUOMNetwork
import com.seldaro.commerce.feature.inventory.network.uom.UOMNetwork
import com.seldaro.commerce.feature.inventory.notification.handler.InventoryNotificationHandler
import com.seldaro.commerce.feature.inventory.notification.repository.InventoryNotificationRepository
import com.seldaro.commerce.feature.inventory.offer.handler.OfferHandler
import com.seldaro.commerce.feature.inventory.offer.network.IOfferNetwork
import com.seldaro.commerce.feature.inventory.offer.network.OfferNetwork
import com.seldaro.commerce.feature.inventory.offer.repository.IOfferRepository
import com.seldaro.commerce.feature.inventory.offer.repository.OfferRepository
import com.seldaro.commerce.feature.inventory.product.handler.ProductHandler
import com.seldaro.commerce.feature.inventory.product.network.IProductNetwork
import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.commerce.feature.inventory.product.repository.ProductRepository
import com.seldaro.commerce.feature.inventory.productCategory.handler.ProductCategoryHandler
import com.seldaro.commerce.feature.inventory.productCategory.network.IProductCategoryNetwork
import com.seldaro.commerce.feature.inventory.productCategory.network.ProductCategoryNetwork
import com.seldaro.commerce.feature.inventory.productCategory.repository.IProductCategoryRepository
import com.seldaro.commerce.feature.inventory.productCategory.repository.ProductCategoryRepository
import com.seldaro.commerce.feature.inventory.productPrice.network.IProductPriceNetwork
import com.seldaro.commerce.feature.inventory.productPrice.network.ProductPriceNetwork
import com.seldaro.commerce.feature.inventory.productPrice.repository.ProductPriceRepository
import com.seldaro.commerce.feature.inventory.productSubCategory.handler.ProductSubCategoryHandler
import com.seldaro.commerce.feature.inventory.productSubCategory.network.IProductSubCategoryNetwork
import com.seldaro.commerce.feature.inventory.productSubCategory.network.ProductSubCategoryNetwork
import com.seldaro.commerce.feature.inventory.productSubCategory.repository.IProductSubCategoryRepository
import com.seldaro.commerce.feature.inventory.productSubCategory.repository.ProductSubCategoryRepository
import com.seldaro.commerce.feature.inventory.purchaseorder.handler.PurchaseOrderHandler
import com.seldaro.commerce.feature.inventory.purchaseorder.network.IPurchaseOrderNetwork
import com.seldaro.commerce.feature.inventory.purchaseorder.network.PurchaseOrderNetwork
import com.seldaro.commerce.feature.inventory.purchaseorder.repository.PurchaseOrderRepository
import com.seldaro.commerce.feature.inventory.repository.IProductColorRepository
import com.seldaro.commerce.feature.inventory.repository.ISizeRepository
import com.seldaro.commerce.feature.inventory.repository.ITagRepository
import com.seldaro.commerce.feature.inventory.repository.InventoryRepository
import com.seldaro.commerce.feature.inventory.repository.ProductColorRepository
import com.seldaro.commerce.feature.inventory.repository.SizeRepository
import com.seldaro.commerce.feature.inventory.repository.TagRepository
import com.seldaro.commerce.feature.inventory.repository.UOMRepository
import com.seldaro.commerce.feature.inventory.restock.handler.RestockAlertHandler
import com.seldaro.commerce.feature.inventory.restock.network.IRestockAlertNetwork
import com.seldaro.commerce.feature.inventory.restock.network.RestockAlertNetwork
import com.seldaro.commerce.feature.inventory.restock.repository.RestockAlertRepository
import com.seldaro.commerce.feature.inventory.supplier.handler.SupplierHandler
import com.seldaro.commerce.feature.inventory.supplier.network.ISupplierNetwork
import com.seldaro.commerce.feature.inventory.supplier.network.SupplierNetwork
import com.seldaro.commerce.feature.inventory.supplier.repository.SupplierRepository
import com.seldaro.commerce.feature.inventory.transferOrder.handler.TransferOrderHandler
import com.seldaro.commerce.feature.inventory.transferOrder.network.ITransferOrderNetwork
import com.seldaro.commerce.feature.inventory.transferOrder.network.TransferOrderNetwork
import com.seldaro.commerce.feature.inventory.transferOrder.repository.TransferOrderRepository
import com.seldaro.commerce.feature.inventory.velocity.handler.InventoryVelocityHandler
import com.seldaro.commerce.feature.inventory.velocity.network.IInventoryVelocityNetwork
import com.seldaro.commerce.feature.inventory.velocity.network.InventoryVelocityNetwork
import com.seldaro.commerce.feature.inventory.velocity.repository.InventoryVelocityRepository
import com.seldaro.commerce.feature.inventory.warehouse.handler.WarehouseHandler
import com.seldaro.commerce.feature.inventory.warehouse.network.IWarehouseNetwork
import com.seldaro.commerce.feature.inventory.warehouse.network.WarehouseNetwork
import com.seldaro.commerce.feature.inventory.warehouseStock.handler.WarehouseStockHandler
import com.seldaro.commerce.feature.inventory.warehouseStock.network.IWarehouseStockNetwork
import com.seldaro.commerce.feature.inventory.warehouseStock.network.WarehouseStockNetwork
import com.seldaro.commerce.feature.variant.handler.ProductVariantHandler
import com.seldaro.commerce.feature.variant.network.IProductVariantNetwork
import com.seldaro.commerce.feature.variant.network.ProductVariantNetwork
import com.seldaro.commerce.feature.variant.repository.ProductVariantRepository
import org.koin.dsl.bind
import org.koin.dsl.module

// Koin module registering the inventory singletons and their interface bindings.
val inventoryModule = module {

    // Of the networks here, only BarcodeNetwork takes a constructor argument. Koin resolves get()
    // from the parameter's declared type, so a definition of that type must exist in some loaded
    // module. If none does, creating the barcode chain throws on first request.
    single { BarcodeNetwork(get()) } bind IBarcodeNetwork::class
    // This repository has no interface binding, so any constructor that asks for it must declare
    // the concrete type. Asking for an interface it implements would find no definition.
    single { BarcodeRepository(get()) }
    single { BarcodeHandler(get()) }

    // Every definition here is a single, so one instance lives for the lifetime of the Koin
    // container. Each handler and repository shares the same network object with all other
    // consumers, so any mutable state in these classes is shared across callers.
    single { BrandNetwork() } bind IBrandNetwork::class
    // With bind, Koin resolves this one instance both as BrandRepository and as IBrandRepository.
    // Both lookups return the same object, so state held in it is shared between the two.
    single { BrandRepository(get()) } bind IBrandRepository::class
    single { BrandHandler(get()) }

    single { RestockAlertNetwork() } bind IRestockAlertNetwork::class
    single { RestockAlertRepository(get()) }
    single { RestockAlertHandler(get()) }

    single { InventoryBatchNetwork() } bind IInventoryBatchNetwork::class
    single { InventoryBatchRepository(get()) }
    single { InventoryBatchHandler(get()) }

    single { StockAuditNetwork() } bind IStockAuditNetwork::class
    single { StockAuditRepository(get()) }
    single { StockAuditHandler(get()) }

    // Inventory
    single { InventoryNetwork() } bind IInventoryNetwork::class
    // Each get() is resolved separately from the type of its own constructor parameter. Both
    // parameter types must therefore be registered.
    single { InventoryRepository(get(), get()) }
    single { InventoryHandler(get()) }

    // ProductColor
    single { ProductColorNetwork() } bind IProductColorNetwork::class
    // Binding the interface lets ProductColorHandler receive the repository by either type.
    // Registering a second definition bound to IProductColorRepository would make the interface
    // resolve to only one of them.
    single { ProductColorRepository(get()) } bind IProductColorRepository::class
    single { ProductColorHandler(get()) }

    // Size
    single { SizeNetwork() } bind ISizeNetwork::class
    single { SizeRepository(get()) } bind ISizeRepository::class
    single { SizeHandler(get()) }

    // Tag
    single { TagNetwork() } bind ITagNetwork::class
    single { TagRepository(get()) } bind ITagRepository::class
    single { TagHandler(get()) }

    // UOM
    single { UOMNetwork() } bind IUOMNetwork::class
    single { UOMRepository(get()) }
    single { UOMHandler(get()) }

    // Offer
    single { OfferNetwork() } bind IOfferNetwork::class
    single { OfferRepository(get()) } bind IOfferRepository::class
    single { OfferHandler( get()) }

    // Product
    single { ProductNetwork() } bind IProductNetwork::class
    single { ProductRepository(get()) }
    single { ProductHandler(get()) }

    // ProductCategory
    single {  ProductCategoryNetwork() } bind IProductCategoryNetwork::class
    single { ProductCategoryRepository(get()) } bind IProductCategoryRepository::class
    single { ProductCategoryHandler(get()) }

    // ProductSubCategory
    single {  ProductSubCategoryNetwork() } bind IProductSubCategoryNetwork::class
    single { ProductSubCategoryRepository(get()) } bind IProductSubCategoryRepository::class
    single { ProductSubCategoryHandler(get()) }

    // ProductPrice
    single { ProductPriceNetwork() } bind IProductPriceNetwork::class
    // Only the network and repository are registered for product prices. The repository has no
    // bind, so it can be resolved only by its concrete class. Consumers elsewhere must request
    // ProductPriceRepository itself.
    single { ProductPriceRepository(get()) }

    // Inventory Analytics
    single { InventoryAnalyticsNetwork() } bind IInventoryAnalyticsNetwork::class
    single { InventoryAnalyticsRepository(get()) }
    single { InventoryAnalyticsHandler(get()) }

    // Supplier
    single { SupplierNetwork() } bind ISupplierNetwork::class
    single { SupplierRepository(get()) }
    single { SupplierHandler(get()) }

    // Purchase Order
    single { PurchaseOrderNetwork() } bind IPurchaseOrderNetwork::class
    single { PurchaseOrderRepository(get()) }
    single { PurchaseOrderHandler(get()) }

    // Inventory Velocity
    single { InventoryVelocityNetwork() } bind IInventoryVelocityNetwork::class
    single { InventoryVelocityRepository(get()) }
    single { InventoryVelocityHandler(get()) }

    // Stock Health
    single { StockHealthNetwork() } bind IStockHealthNetwork::class
    single { StockHealthRepository(get()) }
    single { StockHealthHandler(get()) }

    // Inventory Notification
    single { InventoryNotificationRepository(get()) }
    // This feature registers no network of its own. The repository's single get() resolves
    // whatever definition matches its parameter type, which may come from another feature in this
    // module.
    single { InventoryNotificationHandler(get()) }

    // Product Bundle
    single { ProductBundleRepository(get()) } bind IProductBundleRepository::class
    single { ProductBundleHandler(get()) }
    // This network is declared after the repository above that may need it. Koin creates each
    // single on first request rather than at declaration, so order inside the module does not
    // matter. A missing definition fails only when something first asks for it, not when the
    // module loads.
    single { ProductBundleNetwork() } bind IProductBundleNetwork::class

    // Product Variant
    single { ProductVariantNetwork() } bind IProductVariantNetwork::class
    // The handler's get() is resolved by its own parameter type, not by position in this block.
    // Placing it before the repository creates no dependency between the two unless that type
    // names one.
    single { ProductVariantHandler(get()) }
    single { ProductVariantRepository(get()) }

    // Warehouse Bin Assignment
    single { BinAssignmentNetwork() } bind IBinAssignmentNetwork::class
    single { BinAssignmentHandler(get()) }
    single { BinAssignmentRepository(get()) }

    // Warehouse Storage Location
    single { StorageLocationNetwork() } bind IStorageLocationNetwork::class
    single { StorageLocationHandler(get()) }
    single { StorageLocationRepository(get()) }

    // Digital Product Commerce
    single { DigitalProductCommerceNetwork() } bind IDigitalProductCommerceNetwork::class
    single { DigitalProductCommerceHandler(get()) }
    single { DigitalProductRepository(get()) }

    // Transfer Order
    single { TransferOrderNetwork() } bind ITransferOrderNetwork::class
    single { TransferOrderHandler(get()) }
    single { TransferOrderRepository(get()) }

    // Warehouse
    single { WarehouseNetwork() } bind IWarehouseNetwork::class
    // The warehouse handler has no repository registered alongside it. Its get() resolves directly
    // to whatever definition matches its constructor parameter type. If that type is
    // IWarehouseNetwork, the interface binding above satisfies it.
    single { WarehouseHandler(get()) }

    // Warehouse Stock
    single { WarehouseStockNetwork() } bind IWarehouseStockNetwork::class
    single { WarehouseStockHandler(get()) }


}
