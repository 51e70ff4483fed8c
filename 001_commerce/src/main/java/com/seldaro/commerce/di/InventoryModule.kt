/*
 * Wires the inventory, catalogue, warehouse, purchasing, bundle, variant and digital product
 * features into one Koin module, and every entry in it is a singleton built by one of the private
 * definition functions below. Most features register a network object bound to its interface, a
 * repository and a handler. No definition reads the Koin scope or parameters, so none of these
 * objects receives constructor dependencies from this module, and they can be created in any
 * order. Every repository is wrapped by clearOnTenantSwitch with a block that calls clear(), and
 * the value that call returns is the instance Koin keeps and hands out.
 */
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
import com.seldaro.commerce.feature.inventory.warehouse.repository.WarehouseRepository
import com.seldaro.commerce.feature.inventory.warehouseStock.handler.WarehouseStockHandler
import com.seldaro.commerce.feature.inventory.warehouseStock.network.IWarehouseStockNetwork
import com.seldaro.commerce.feature.inventory.warehouseStock.network.WarehouseStockNetwork
import com.seldaro.commerce.feature.inventory.warehouseStock.repository.WarehouseStockRepository
import com.seldaro.commerce.feature.variant.handler.ProductVariantHandler
import com.seldaro.commerce.feature.variant.network.IProductVariantNetwork
import com.seldaro.commerce.feature.variant.network.ProductVariantNetwork
import com.seldaro.commerce.feature.variant.repository.ProductVariantRepository
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module

// Koin module with the inventory handlers, networks and repositories; repositories are
// cleared whenever the tenant switches.
val inventoryModule: Module = module(moduleDeclaration = ::declareInventoryModule)

// Registers the inventory singletons and their interface bindings.
private fun declareInventoryModule(module: Module): Unit = with(module) {

    // single builds the object on its first lookup and then returns that same object for every
    // later lookup. bind adds IBarcodeNetwork as a second lookup type for it, so asking for the
    // interface or for BarcodeNetwork yields one shared instance.
    single(definition = ::barcodeNetwork) bind IBarcodeNetwork::class
    // There is no bind here, so this repository can only be found by its concrete type
    // BarcodeRepository.
    single(definition = ::barcodeRepository)
    // Handlers are registered without an interface, so callers must ask for the handler class
    // itself.
    single(definition = ::barcodeHandler)

    single(definition = ::brandNetwork) bind IBrandNetwork::class
    // Unlike the barcode repository, this one is also bound to IBrandRepository. A lookup by
    // either type returns the same cached object.
    single(definition = ::brandRepository) bind IBrandRepository::class
    single(definition = ::brandHandler)

    single(definition = ::restockAlertNetwork) bind IRestockAlertNetwork::class
    // Restock alert, batch and audit repositories below are reachable only by their concrete
    // classes.
    single(definition = ::restockAlertRepository)
    single(definition = ::restockAlertHandler)

    single(definition = ::inventoryBatchNetwork) bind IInventoryBatchNetwork::class
    single(definition = ::inventoryBatchRepository)
    single(definition = ::inventoryBatchHandler)

    single(definition = ::stockAuditNetwork) bind IStockAuditNetwork::class
    single(definition = ::stockAuditRepository)
    single(definition = ::stockAuditHandler)

    // Inventory
    single(definition = ::inventoryNetwork) bind IInventoryNetwork::class
    // For the core inventory feature only the network gets an interface binding; the repository
    // and handler resolve by class alone.
    single(definition = ::inventoryRepository)
    single(definition = ::inventoryHandler)

    // ProductColor
    single(definition = ::productColorNetwork) bind IProductColorNetwork::class
    // Colour, size and tag repositories are each bound to an interface, so their consumers can
    // depend on IProductColorRepository, ISizeRepository or ITagRepository instead of the classes.
    single(definition = ::productColorRepository) bind IProductColorRepository::class
    single(definition = ::productColorHandler)

    // Size
    single(definition = ::sizeNetwork) bind ISizeNetwork::class
    single(definition = ::sizeRepository) bind ISizeRepository::class
    single(definition = ::sizeHandler)

    // Tag
    single(definition = ::tagNetwork) bind ITagNetwork::class
    single(definition = ::tagRepository) bind ITagRepository::class
    single(definition = ::tagHandler)

    // UOM
    single(definition = ::uomNetwork) bind IUOMNetwork::class
    // The UOM repository has no interface binding, unlike the colour, size and tag repositories
    // above it.
    single(definition = ::uomRepository)
    single(definition = ::uomHandler)

    // Offer
    single(definition = ::offerNetwork) bind IOfferNetwork::class
    // The offer repository is bound to IOfferRepository. A get for that interface and a get for
    // OfferRepository share one instance.
    single(definition = ::offerRepository) bind IOfferRepository::class
    single(definition = ::offerHandler)

    // Product
    single(definition = ::productNetwork) bind IProductNetwork::class
    // The product repository resolves only as ProductRepository.
    single(definition = ::productRepository)
    single(definition = ::productHandler)

    // ProductCategory
    single(definition = ::productCategoryNetwork) bind IProductCategoryNetwork::class
    single(definition = ::productCategoryRepository) bind IProductCategoryRepository::class
    single(definition = ::productCategoryHandler)

    // ProductSubCategory
    single(definition = ::provideProductSubCategoryNetwork) bind IProductSubCategoryNetwork::class
    // Sub-category registrations use the provide-prefixed definition functions from here on. Since
    // functions are passed by reference, renaming any of them means updating the matching line
    // here.
    single(definition = ::productSubCategoryRepository) bind IProductSubCategoryRepository::class
    single(definition = ::productSubCategoryHandler)

    // ProductPrice
    single(definition = ::provideProductPriceNetwork) bind IProductPriceNetwork::class
    // Product price registers a network and a repository but no handler in this module.
    single(definition = ::provideProductPriceRepository)

    // Inventory Analytics
    single(definition = ::provideInventoryAnalyticsNetwork) bind IInventoryAnalyticsNetwork::class
    // Analytics, supplier, purchase order, velocity and stock health repositories all lack
    // interface bindings and are looked up by class.
    single(definition = ::provideInventoryAnalyticsRepository)
    single(definition = ::provideInventoryAnalyticsHandler)

    // Supplier
    single(definition = ::provideSupplierNetwork) bind ISupplierNetwork::class
    single(definition = ::provideSupplierRepository)
    single(definition = ::provideSupplierHandler)

    // Purchase Order
    single(definition = ::providePurchaseOrderNetwork) bind IPurchaseOrderNetwork::class
    single(definition = ::providePurchaseOrderRepository)
    single(definition = ::providePurchaseOrderHandler)

    // Inventory Velocity
    single(definition = ::provideInventoryVelocityNetwork) bind IInventoryVelocityNetwork::class
    single(definition = ::provideInventoryVelocityRepository)
    single(definition = ::provideInventoryVelocityHandler)

    // Stock Health
    single(definition = ::provideStockHealthNetwork) bind IStockHealthNetwork::class
    single(definition = ::provideStockHealthRepository)
    single(definition = ::provideStockHealthHandler)

    // Inventory Notification
    single(definition = ::provideInventoryNotificationRepository)
    // This feature registers no network of its own.
    single(definition = ::provideInventoryNotificationHandler)

    // Product Bundle
    single(definition = ::provideProductBundleRepository) bind IProductBundleRepository::class
    // Here the handler and repository are declared before the network. Singles are built lazily on
    // lookup and no definition here looks another up, so declaration order does not change which
    // instances are produced.
    single(definition = ::provideProductBundleHandler)
    // The bundle network is bound to IProductBundleNetwork just as the bundle repository above is
    // bound to IProductBundleRepository.
    single(definition = ::provideProductBundleNetwork) bind IProductBundleNetwork::class

    // Product Variant
    single(definition = ::provideProductVariantNetwork) bind IProductVariantNetwork::class
    single(definition = ::provideProductVariantHandler)
    // The variant repository has no interface binding and follows its handler in declaration
    // order, which has no effect on resolution.
    single(definition = ::provideProductVariantRepository)

    // Warehouse Bin Assignment
    single(definition = ::provideBinAssignmentNetwork) bind IBinAssignmentNetwork::class
    single(definition = ::provideBinAssignmentHandler)
    // The bin assignment repository resolves only as BinAssignmentRepository.
    single(definition = ::provideBinAssignmentRepository)

    // Warehouse Storage Location
    single(definition = ::provideStorageLocationNetwork) bind IStorageLocationNetwork::class
    single(definition = ::provideStorageLocationHandler)
    // The storage location repository is likewise reachable only by its own class.
    single(definition = ::provideStorageLocationRepository)

    // Digital Product Commerce
    single(definition = ::provideDigitalProductCommerceNetwork) bind IDigitalProductCommerceNetwork::class
    single(definition = ::provideDigitalProductCommerceHandler)
    // The repository class is DigitalProductRepository, not a DigitalProductCommerce-named type,
    // so lookups must name exactly this class.
    single(definition = ::provideDigitalProductRepository)

    // Transfer Order
    single(definition = ::provideTransferOrderNetwork) bind ITransferOrderNetwork::class
    single(definition = ::provideTransferOrderHandler)
    // The transfer order repository has no interface binding.
    single(definition = ::provideTransferOrderRepository)

    // Warehouse
    single(definition = ::provideWarehouseNetwork) bind IWarehouseNetwork::class
    // The warehouse handler resolves its repository from Koin.
    single(definition = ::provideWarehouseHandler)
    // The warehouse repository is registered only under its concrete class.
    single(definition = ::provideWarehouseRepository)

    // Warehouse Stock
    single(definition = ::provideWarehouseStockNetwork) bind IWarehouseStockNetwork::class
    single(definition = ::provideWarehouseStockHandler)
    // Warehouse stock follows the same network, handler, repository pattern. Only the network is
    // reachable through an interface.
    single(definition = ::provideWarehouseStockRepository)


}

/**
 * Builds the barcode handler with its no-argument constructor. The scope and params arguments
 * exist only to match the definition shape Koin expects and are never read.
 */
private fun barcodeHandler(scope: Scope, params:
    ParametersHolder): BarcodeHandler {
  return BarcodeHandler()
}

/**
 * Creates the barcode repository for the singleton registered above.
 */
private fun barcodeRepository(scope: Scope, params: ParametersHolder):
    BarcodeRepository {
  // The repository is constructed and handed to clearOnTenantSwitch in one expression, so the
  // object Koin caches is always the value returned after the clear block has been attached.
  return BarcodeRepository().clearOnTenantSwitch {
    clear()
  }
}

/**
 * Networks get no tenant hook from this module, so nothing here resets them when the tenant
 * changes.
 */
private fun barcodeNetwork(scope: Scope, params: ParametersHolder): BarcodeNetwork {
  return BarcodeNetwork()
}

/**
 * Because the registration is single, this runs at most once per Koin application.
 */
private fun brandHandler(scope: Scope, params: ParametersHolder): BrandHandler {
  return BrandHandler()
}

/**
 * The value returned here answers both BrandRepository and IBrandRepository lookups, because the
 * registration binds the interface to this definition.
 */
private fun brandRepository(scope: Scope, params: ParametersHolder): BrandRepository {
  return BrandRepository().clearOnTenantSwitch {
    clear()
  }
}

/**
 * Backs lookups for both BrandNetwork and IBrandNetwork.
 */
private fun brandNetwork(scope: Scope, params: ParametersHolder): BrandNetwork {
  return BrandNetwork()
}

/**
 * Builds the restock alert handler without touching the Koin scope.
 */
private fun restockAlertHandler(scope: Scope, params: ParametersHolder): RestockAlertHandler {
  return RestockAlertHandler()
}

/**
 * The clear block is attached before Koin stores the instance, so no caller can obtain this
 * repository without it.
 */
private fun restockAlertRepository(scope: Scope, params: ParametersHolder):
    RestockAlertRepository {
  return RestockAlertRepository().clearOnTenantSwitch {
    clear()
  }
}

/**
 * Serves IRestockAlertNetwork lookups as well as RestockAlertNetwork ones.
 */
private fun restockAlertNetwork(scope: Scope, params: ParametersHolder):
    RestockAlertNetwork {
  return RestockAlertNetwork()
}

/**
 * Plain construction of the batch handler; it has no parameters to pass.
 */
private fun inventoryBatchHandler(scope: Scope, params: ParametersHolder):
    InventoryBatchHandler {
  return InventoryBatchHandler()
}

/**
 * Example: the first get of InventoryBatchRepository runs this function, attaches the clear block
 * and caches the result. A second get returns that cached object without calling this function
 * again, so the block is attached once.
 */
private fun inventoryBatchRepository(scope: Scope, params: ParametersHolder):
    InventoryBatchRepository {
  return InventoryBatchRepository().clearOnTenantSwitch {
    clear()
  }
}

/**
 * Shared by InventoryBatchNetwork and IInventoryBatchNetwork lookups.
 */
private fun inventoryBatchNetwork(scope: Scope, params: ParametersHolder):
    InventoryBatchNetwork {
  return InventoryBatchNetwork()
}

/**
 * Creates the stock audit handler with no dependencies from the scope.
 */
private fun stockAuditHandler(scope: Scope, params: ParametersHolder):
    StockAuditHandler {
  return StockAuditHandler()
}

/**
 * The audit repository receives the same clear-on-switch wrapping as every other repository in
 * this module.
 */
private fun stockAuditRepository(scope: Scope, params: ParametersHolder):
    StockAuditRepository {
  return StockAuditRepository().clearOnTenantSwitch {
    clear()
  }
}

/**
 * Builds the audit network that the registration binds to IStockAuditNetwork.
 */
private fun stockAuditNetwork(scope: Scope, params: ParametersHolder): StockAuditNetwork {
  return StockAuditNetwork()
}

/**
 * Builds the core inventory handler; Koin calls this lazily on the first request.
 */
private fun inventoryHandler(scope: Scope, params: ParametersHolder): InventoryHandler {
  return InventoryHandler()
}

/**
 * The inventory repository is cached by Koin as a singleton, so within this module the clear block
 * is the only tenant-related step applied to it.
 */
private fun inventoryRepository(scope: Scope, params: ParametersHolder): InventoryRepository {
  return InventoryRepository().clearOnTenantSwitch {
    clear()
  }
}

/**
 * Returned instance answers both InventoryNetwork and IInventoryNetwork.
 */
private fun inventoryNetwork(scope: Scope, params: ParametersHolder): InventoryNetwork {
  return InventoryNetwork()
}

/**
 * Constructs the colour handler with no arguments.
 */
private fun productColorHandler(scope: Scope, params: ParametersHolder):
    ProductColorHandler {
  return ProductColorHandler()
}

/**
 * The result serves ProductColorRepository and IProductColorRepository alike, because of the bind
 * on its registration.
 */
private fun productColorRepository(scope: Scope, params: ParametersHolder):
    ProductColorRepository {
  return ProductColorRepository().clearOnTenantSwitch {
    clear()
  }
}

/**
 * Builds the colour network shared with IProductColorNetwork lookups.
 */
private fun productColorNetwork(scope: Scope, params: ParametersHolder):
    ProductColorNetwork {
  return ProductColorNetwork()
}

/**
 * Creates the size handler; scope and params go unused.
 */
private fun sizeHandler(scope: Scope, params: ParametersHolder): SizeHandler {
  return SizeHandler()
}

/**
 * One SizeRepository instance, wrapped by clearOnTenantSwitch, answers both the class and
 * ISizeRepository.
 */
private fun sizeRepository(scope: Scope, params: ParametersHolder): SizeRepository {
  return SizeRepository().clearOnTenantSwitch {
    clear()
  }
}

/**
 * Backs SizeNetwork and ISizeNetwork.
 */
private fun sizeNetwork(scope: Scope, params: ParametersHolder): SizeNetwork {
  return SizeNetwork()
}

/**
 * Builds the tag handler with no injected collaborators.
 */
private fun tagHandler(scope: Scope, params: ParametersHolder): TagHandler {
  return TagHandler()
}

/**
 * The wrapped tag repository is what ITagRepository lookups receive.
 */
private fun tagRepository(scope: Scope, params: ParametersHolder): TagRepository {
  return TagRepository().clearOnTenantSwitch {
    clear()
  }
}

/**
 * Constructs the tag network bound to ITagNetwork.
 */
private fun tagNetwork(scope: Scope, params: ParametersHolder): TagNetwork {
  return TagNetwork()
}

/**
 * Builds the unit-of-measure handler named UOMHandler.
 */
private fun uomHandler(scope: Scope, params: ParametersHolder): UOMHandler {
  return UOMHandler()
}

/**
 * The UOM repository is wrapped like the rest but is reachable only as UOMRepository.
 */
private fun uomRepository(scope: Scope, params: ParametersHolder): UOMRepository {
  return UOMRepository().clearOnTenantSwitch {
    clear()
  }
}

/**
 * Builds the UOM network exposed also as IUOMNetwork.
 */
private fun uomNetwork(scope: Scope, params: ParametersHolder): UOMNetwork {
  return UOMNetwork()
}

/**
 * Creates the offer handler with its empty constructor.
 */
private fun offerHandler(scope: Scope, params: ParametersHolder): OfferHandler {
  return OfferHandler()
}

/**
 * The returned object is shared by OfferRepository and IOfferRepository consumers.
 */
private fun offerRepository(scope: Scope, params: ParametersHolder): OfferRepository {
  return OfferRepository().clearOnTenantSwitch {
    clear()
  }
}

/**
 * Offer network instance, bound to IOfferNetwork at registration.
 */
private fun offerNetwork(scope: Scope, params: ParametersHolder): OfferNetwork {
  return OfferNetwork()
}

/**
 * Builds the product handler; nothing is read from the parameters holder.
 */
private fun productHandler(scope: Scope, params: ParametersHolder): ProductHandler {
  return ProductHandler()
}

/**
 * The product repository gets the tenant clear block and is looked up only by class.
 */
private fun productRepository(scope: Scope, params: ParametersHolder): ProductRepository {
  return ProductRepository().clearOnTenantSwitch {
    clear()
  }
}

/**
 * Constructs the product network that also answers IProductNetwork.
 */
private fun productNetwork(scope: Scope, params: ParametersHolder): ProductNetwork {
  return ProductNetwork()
}

/**
 * Builds the category handler without any scope lookups.
 */
private fun productCategoryHandler(scope: Scope, params: ParametersHolder):
    ProductCategoryHandler {
  return ProductCategoryHandler()
}

/**
 * The wrapped category repository answers both ProductCategoryRepository and
 * IProductCategoryRepository.
 */
private fun productCategoryRepository(scope: Scope, params: ParametersHolder):
    ProductCategoryRepository {
  return ProductCategoryRepository().clearOnTenantSwitch {
    clear()
  }
}

/**
 * Category network, registered with an IProductCategoryNetwork binding.
 */
private fun productCategoryNetwork(scope: Scope, params: ParametersHolder):
    ProductCategoryNetwork {
  return ProductCategoryNetwork()
}

/**
 * Creates the sub-category handler.
 */
private fun productSubCategoryHandler(scope: Scope, params: ParametersHolder):
    ProductSubCategoryHandler {
  return ProductSubCategoryHandler()
}

/**
 * The sub-category repository, once wrapped, answers both the class and
 * IProductSubCategoryRepository.
 */
private fun productSubCategoryRepository(scope: Scope, params: ParametersHolder):
    ProductSubCategoryRepository {
  return ProductSubCategoryRepository().clearOnTenantSwitch {
    clear()
  }
}

// Koin definition functions for the inventory module.
// Each function builds one inventory-related network, handler or repository for the
// module; repositories are wrapped so they are cleared on tenant switch.
private fun provideProductSubCategoryNetwork(scope: Scope, parameters: ParametersHolder): ProductSubCategoryNetwork =
    ProductSubCategoryNetwork()

/**
 * Builds the price network bound to IProductPriceNetwork.
 */
private fun provideProductPriceNetwork(scope: Scope, parameters: ParametersHolder): ProductPriceNetwork =
    ProductPriceNetwork()

/**
 * The expression body chains the wrap directly onto construction, which has the same effect as the
 * block-bodied repository definitions above.
 */
private fun provideProductPriceRepository(scope: Scope, parameters: ParametersHolder): ProductPriceRepository =
    ProductPriceRepository().clearOnTenantSwitch { clear() }

/**
 * Creates the analytics handler with no arguments.
 */
private fun provideInventoryAnalyticsHandler(scope: Scope, parameters: ParametersHolder): InventoryAnalyticsHandler =
    InventoryAnalyticsHandler()

/**
 * Analytics network instance shared with IInventoryAnalyticsNetwork lookups.
 */
private fun provideInventoryAnalyticsNetwork(scope: Scope, parameters: ParametersHolder): InventoryAnalyticsNetwork =
    InventoryAnalyticsNetwork()

/**
 * Analytics repository, wrapped so its clear block runs through clearOnTenantSwitch.
 */
private fun provideInventoryAnalyticsRepository(scope: Scope, parameters: ParametersHolder): InventoryAnalyticsRepository =
    InventoryAnalyticsRepository().clearOnTenantSwitch { clear() }

/**
 * Builds the supplier handler; the parameters holder is ignored.
 */
private fun provideSupplierHandler(scope: Scope, parameters: ParametersHolder): SupplierHandler = SupplierHandler()

/**
 * Supplier network, also reachable as ISupplierNetwork.
 */
private fun provideSupplierNetwork(scope: Scope, parameters: ParametersHolder): SupplierNetwork = SupplierNetwork()

/**
 * Supplier repository with the tenant clear block attached.
 */
private fun provideSupplierRepository(scope: Scope, parameters: ParametersHolder): SupplierRepository =
    SupplierRepository().clearOnTenantSwitch { clear() }

/**
 * Creates the purchase order handler.
 */
private fun providePurchaseOrderHandler(scope: Scope, parameters: ParametersHolder): PurchaseOrderHandler =
    PurchaseOrderHandler()

/**
 * Purchase order network bound to IPurchaseOrderNetwork.
 */
private fun providePurchaseOrderNetwork(scope: Scope, parameters: ParametersHolder): PurchaseOrderNetwork =
    PurchaseOrderNetwork()

/**
 * Purchase order repository, wrapped before Koin caches it.
 */
private fun providePurchaseOrderRepository(scope: Scope, parameters: ParametersHolder): PurchaseOrderRepository =
    PurchaseOrderRepository().clearOnTenantSwitch { clear() }

/**
 * Builds the velocity handler with no injected values.
 */
private fun provideInventoryVelocityHandler(scope: Scope, parameters: ParametersHolder): InventoryVelocityHandler =
    InventoryVelocityHandler()

/**
 * Velocity network shared with IInventoryVelocityNetwork lookups.
 */
private fun provideInventoryVelocityNetwork(scope: Scope, parameters: ParametersHolder): InventoryVelocityNetwork =
    InventoryVelocityNetwork()

/**
 * Velocity repository carrying the clear-on-switch block.
 */
private fun provideInventoryVelocityRepository(scope: Scope, parameters: ParametersHolder): InventoryVelocityRepository =
    InventoryVelocityRepository().clearOnTenantSwitch { clear() }

/**
 * Creates the stock health handler.
 */
private fun provideStockHealthHandler(scope: Scope, parameters: ParametersHolder): StockHealthHandler =
    StockHealthHandler()

/**
 * Stock health network, bound to IStockHealthNetwork.
 */
private fun provideStockHealthNetwork(scope: Scope, parameters: ParametersHolder): StockHealthNetwork =
    StockHealthNetwork()

/**
 * Stock health repository with its clear block attached.
 */
private fun provideStockHealthRepository(scope: Scope, parameters: ParametersHolder): StockHealthRepository =
    StockHealthRepository().clearOnTenantSwitch { clear() }

/**
 * Builds the notification handler. No notification network is defined in this module for it.
 */
private fun provideInventoryNotificationHandler(scope: Scope, parameters: ParametersHolder): InventoryNotificationHandler =
    InventoryNotificationHandler()

/**
 * The notification repository is wrapped like every other repository, even though its feature has
 * no network here.
 */
private fun provideInventoryNotificationRepository(scope: Scope, parameters: ParametersHolder): InventoryNotificationRepository =
    InventoryNotificationRepository().clearOnTenantSwitch { clear() }

/**
 * The bundle repository result serves both ProductBundleRepository and IProductBundleRepository.
 */
private fun provideProductBundleRepository(scope: Scope, parameters: ParametersHolder): ProductBundleRepository =
    ProductBundleRepository().clearOnTenantSwitch { clear() }

/**
 * Creates the bundle handler with its empty constructor.
 */
private fun provideProductBundleHandler(scope: Scope, parameters: ParametersHolder): ProductBundleHandler =
    ProductBundleHandler()

/**
 * Bundle network, also returned for IProductBundleNetwork.
 */
private fun provideProductBundleNetwork(scope: Scope, parameters: ParametersHolder): ProductBundleNetwork =
    ProductBundleNetwork()

/**
 * Variant network shared with IProductVariantNetwork.
 */
private fun provideProductVariantNetwork(scope: Scope, parameters: ParametersHolder): ProductVariantNetwork =
    ProductVariantNetwork()

/**
 * Builds the variant handler without scope lookups.
 */
private fun provideProductVariantHandler(scope: Scope, parameters: ParametersHolder): ProductVariantHandler =
    ProductVariantHandler()

/**
 * Variant repository with the tenant clear block, resolvable only by class.
 */
private fun provideProductVariantRepository(scope: Scope, parameters: ParametersHolder): ProductVariantRepository =
    ProductVariantRepository().clearOnTenantSwitch { clear() }

/**
 * Creates the bin assignment handler.
 */
private fun provideBinAssignmentHandler(scope: Scope, parameters: ParametersHolder): BinAssignmentHandler =
    BinAssignmentHandler()

/**
 * Bin assignment repository, wrapped before it is cached.
 */
private fun provideBinAssignmentRepository(scope: Scope, parameters: ParametersHolder): BinAssignmentRepository =
    BinAssignmentRepository().clearOnTenantSwitch { clear() }

/**
 * Bin assignment network bound to IBinAssignmentNetwork.
 */
private fun provideBinAssignmentNetwork(scope: Scope, parameters: ParametersHolder): BinAssignmentNetwork =
    BinAssignmentNetwork()

/**
 * Builds the storage location handler.
 */
private fun provideStorageLocationHandler(scope: Scope, parameters: ParametersHolder): StorageLocationHandler =
    StorageLocationHandler()

/**
 * Storage location repository with its clear block attached.
 */
private fun provideStorageLocationRepository(scope: Scope, parameters: ParametersHolder): StorageLocationRepository =
    StorageLocationRepository().clearOnTenantSwitch { clear() }

/**
 * Storage location network, also reachable as IStorageLocationNetwork.
 */
private fun provideStorageLocationNetwork(scope: Scope, parameters: ParametersHolder): StorageLocationNetwork =
    StorageLocationNetwork()

/**
 * Creates the digital product commerce handler with no arguments.
 */
private fun provideDigitalProductCommerceHandler(scope: Scope, parameters: ParametersHolder): DigitalProductCommerceHandler =
    DigitalProductCommerceHandler()

/**
 * Digital commerce network shared with IDigitalProductCommerceNetwork lookups.
 */
private fun provideDigitalProductCommerceNetwork(scope: Scope, parameters: ParametersHolder): DigitalProductCommerceNetwork =
    DigitalProductCommerceNetwork()

/**
 * Builds the DigitalProductRepository that the digital commerce registration uses, wrapped for
 * tenant switches.
 */
private fun provideDigitalProductRepository(scope: Scope, parameters: ParametersHolder): DigitalProductRepository =
    DigitalProductRepository().clearOnTenantSwitch { clear() }

/**
 * Creates the transfer order handler.
 */
private fun provideTransferOrderHandler(scope: Scope, parameters: ParametersHolder): TransferOrderHandler =
    TransferOrderHandler()

/**
 * Transfer order repository, wrapped like the others.
 */
private fun provideTransferOrderRepository(scope: Scope, parameters: ParametersHolder): TransferOrderRepository =
    TransferOrderRepository().clearOnTenantSwitch { clear() }

/**
 * Transfer order network bound to ITransferOrderNetwork.
 */
private fun provideTransferOrderNetwork(scope: Scope, parameters: ParametersHolder): TransferOrderNetwork =
    TransferOrderNetwork()

/**
 * Builds the warehouse handler with its no-argument constructor.
 */
private fun provideWarehouseHandler(scope: Scope, parameters: ParametersHolder): WarehouseHandler = WarehouseHandler()

/**
 * Warehouse network, returned for IWarehouseNetwork as well.
 */
private fun provideWarehouseNetwork(scope: Scope, parameters: ParametersHolder): WarehouseNetwork = WarehouseNetwork()

/**
 * Warehouse repository with the tenant clear block attached.
 */
private fun provideWarehouseRepository(scope: Scope, parameters: ParametersHolder): WarehouseRepository =
    WarehouseRepository().clearOnTenantSwitch { clear() }

/**
 * Creates the warehouse stock handler.
 */
private fun provideWarehouseStockHandler(scope: Scope, parameters: ParametersHolder): WarehouseStockHandler =
    WarehouseStockHandler()

/**
 * Warehouse stock network bound to IWarehouseStockNetwork.
 */
private fun provideWarehouseStockNetwork(scope: Scope, parameters: ParametersHolder): WarehouseStockNetwork =
    WarehouseStockNetwork()

/**
 * Warehouse stock repository, the last definition, wrapped with clearOnTenantSwitch in the same
 * way as every other repository in this module.
 */
private fun provideWarehouseStockRepository(scope: Scope, parameters: ParametersHolder): WarehouseStockRepository =
    WarehouseStockRepository().clearOnTenantSwitch { clear() }
