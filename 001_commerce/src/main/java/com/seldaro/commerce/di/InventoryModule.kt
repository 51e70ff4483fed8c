package com.seldaro.commerce.di

import com.seldaro.commerce.feature.inventory.audit.handler.StockAuditHandler
import com.seldaro.commerce.feature.inventory.audit.network.StockAuditNetwork
import com.seldaro.commerce.feature.inventory.audit.repository.StockAuditRepository
import com.seldaro.commerce.feature.inventory.barcode.handler.BarcodeHandler
import com.seldaro.commerce.feature.inventory.barcode.network.BarcodeNetwork
import com.seldaro.commerce.feature.inventory.barcode.repository.BarcodeRepository
import com.seldaro.commerce.feature.inventory.batch.handler.InventoryBatchHandler
import com.seldaro.commerce.feature.inventory.batch.network.InventoryBatchNetwork
import com.seldaro.commerce.feature.inventory.batch.repository.InventoryBatchRepository
import com.seldaro.commerce.feature.inventory.brand.handler.BrandHandler
import com.seldaro.commerce.feature.inventory.brand.network.BrandNetwork
import com.seldaro.commerce.feature.inventory.brand.repository.BrandRepository
import com.seldaro.commerce.feature.inventory.handler.InventoryHandler
import com.seldaro.commerce.feature.inventory.handler.ProductColorHandler
import com.seldaro.commerce.feature.inventory.handler.SizeHandler
import com.seldaro.commerce.feature.inventory.handler.TagHandler
import com.seldaro.commerce.feature.inventory.handler.UOMHandler
import com.seldaro.commerce.feature.inventory.network.inventory.InventoryNetwork
import com.seldaro.commerce.feature.inventory.network.product_color.ProductColorNetwork
import com.seldaro.commerce.feature.inventory.network.size.SizeNetwork
import com.seldaro.commerce.feature.inventory.network.tag.TagNetwork
import com.seldaro.commerce.feature.inventory.network.uom.UOMNetwork
import com.seldaro.commerce.feature.inventory.offer.handler.OfferHandler
import com.seldaro.commerce.feature.inventory.offer.network.OfferNetwork
import com.seldaro.commerce.feature.inventory.offer.repository.OfferRepository
import com.seldaro.commerce.feature.inventory.product.handler.ProductHandler
import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.commerce.feature.inventory.product.repository.ProductRepository
import com.seldaro.commerce.feature.inventory.productCategory.handler.ProductCategoryHandler
import com.seldaro.commerce.feature.inventory.productCategory.network.ProductCategoryNetwork
import com.seldaro.commerce.feature.inventory.productCategory.repository.ProductCategoryRepository
import com.seldaro.commerce.feature.inventory.productSubCategory.handler.ProductSubCategoryHandler
import com.seldaro.commerce.feature.inventory.productSubCategory.repository.ProductSubCategoryRepository
import com.seldaro.commerce.feature.inventory.repository.InventoryRepository
import com.seldaro.commerce.feature.inventory.repository.ProductColorRepository
import com.seldaro.commerce.feature.inventory.repository.SizeRepository
import com.seldaro.commerce.feature.inventory.repository.TagRepository
import com.seldaro.commerce.feature.inventory.repository.UOMRepository
import com.seldaro.commerce.feature.inventory.restock.handler.RestockAlertHandler
import com.seldaro.commerce.feature.inventory.restock.network.RestockAlertNetwork
import com.seldaro.commerce.feature.inventory.restock.repository.RestockAlertRepository
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module

// Koin module with the inventory handlers, networks and repositories; repositories are
// cleared whenever the tenant switches.
val inventoryModule: Module = module(moduleDeclaration = ::declareInventoryModule)

/**
 * Each factory has the (Scope, ParametersHolder) -> T shape of a Koin definition, so
 * declareInventoryModule can register it by function reference. Handlers are built with no
 * constructor arguments.
 */
private fun barcodeHandler(scope: Scope, params:
    ParametersHolder): BarcodeHandler {
  return BarcodeHandler()
}

/**
 * Every repository goes through clearOnTenantSwitch with a block that calls clear(), so cached
 * data from one tenant is dropped when another becomes active. A new repository added here needs
 * the same wrapping, or it would keep serving the previous tenant's records.
 */
private fun barcodeRepository(scope: Scope, params: ParametersHolder):
    BarcodeRepository {
  return clearOnTenantSwitch(BarcodeRepository()) {
    clear()
  }
}

/**
 * Networks are not wrapped; in this file only repositories take part in the tenant-switch
 * clearing.
 */
private fun barcodeNetwork(scope: Scope, params: ParametersHolder): BarcodeNetwork {
  return BarcodeNetwork()
}

private fun brandHandler(scope: Scope, params: ParametersHolder): BrandHandler {
  return BrandHandler()
}

private fun brandRepository(scope: Scope, params: ParametersHolder): BrandRepository {
  return clearOnTenantSwitch(BrandRepository()) {
    clear()
  }
}

private fun brandNetwork(scope: Scope, params: ParametersHolder): BrandNetwork {
  return BrandNetwork()
}

private fun restockAlertHandler(scope: Scope, params: ParametersHolder): RestockAlertHandler {
  return RestockAlertHandler()
}

private fun restockAlertRepository(scope: Scope, params: ParametersHolder):
    RestockAlertRepository {
  return clearOnTenantSwitch(RestockAlertRepository()) {
    clear()
  }
}

private fun restockAlertNetwork(scope: Scope, params: ParametersHolder):
    RestockAlertNetwork {
  return RestockAlertNetwork()
}

private fun inventoryBatchHandler(scope: Scope, params: ParametersHolder):
    InventoryBatchHandler {
  return InventoryBatchHandler()
}

private fun inventoryBatchRepository(scope: Scope, params: ParametersHolder):
    InventoryBatchRepository {
  return clearOnTenantSwitch(InventoryBatchRepository()) {
    clear()
  }
}

private fun inventoryBatchNetwork(scope: Scope, params: ParametersHolder):
    InventoryBatchNetwork {
  return InventoryBatchNetwork()
}

private fun stockAuditHandler(scope: Scope, params: ParametersHolder):
    StockAuditHandler {
  return StockAuditHandler()
}

private fun stockAuditRepository(scope: Scope, params: ParametersHolder):
    StockAuditRepository {
  return clearOnTenantSwitch(StockAuditRepository()) {
    clear()
  }
}

private fun stockAuditNetwork(scope: Scope, params: ParametersHolder): StockAuditNetwork {
  return StockAuditNetwork()
}

private fun inventoryHandler(scope: Scope, params: ParametersHolder): InventoryHandler {
  return InventoryHandler()
}

private fun inventoryRepository(scope: Scope, params: ParametersHolder): InventoryRepository {
  return clearOnTenantSwitch(InventoryRepository()) {
    clear()
  }
}

private fun inventoryNetwork(scope: Scope, params: ParametersHolder): InventoryNetwork {
  return InventoryNetwork()
}

private fun productColorHandler(scope: Scope, params: ParametersHolder):
    ProductColorHandler {
  return ProductColorHandler()
}

private fun productColorRepository(scope: Scope, params: ParametersHolder):
    ProductColorRepository {
  return clearOnTenantSwitch(ProductColorRepository()) {
    clear()
  }
}

private fun productColorNetwork(scope: Scope, params: ParametersHolder):
    ProductColorNetwork {
  return ProductColorNetwork()
}

private fun sizeHandler(scope: Scope, params: ParametersHolder): SizeHandler {
  return SizeHandler()
}

private fun sizeRepository(scope: Scope, params: ParametersHolder): SizeRepository {
  return clearOnTenantSwitch(SizeRepository()) {
    clear()
  }
}

private fun sizeNetwork(scope: Scope, params: ParametersHolder): SizeNetwork {
  return SizeNetwork()
}

private fun tagHandler(scope: Scope, params: ParametersHolder): TagHandler {
  return TagHandler()
}

private fun tagRepository(scope: Scope, params: ParametersHolder): TagRepository {
  return clearOnTenantSwitch(TagRepository()) {
    clear()
  }
}

private fun tagNetwork(scope: Scope, params: ParametersHolder): TagNetwork {
  return TagNetwork()
}

private fun uomHandler(scope: Scope, params: ParametersHolder): UOMHandler {
  return UOMHandler()
}

private fun uomRepository(scope: Scope, params: ParametersHolder): UOMRepository {
  return clearOnTenantSwitch(UOMRepository()) {
    clear()
  }
}

private fun uomNetwork(scope: Scope, params: ParametersHolder): UOMNetwork {
  return UOMNetwork()
}

private fun offerHandler(scope: Scope, params: ParametersHolder): OfferHandler {
  return OfferHandler()
}

private fun offerRepository(scope: Scope, params: ParametersHolder): OfferRepository {
  return clearOnTenantSwitch(OfferRepository()) {
    clear()
  }
}

private fun offerNetwork(scope: Scope, params: ParametersHolder): OfferNetwork {
  return OfferNetwork()
}

private fun productHandler(scope: Scope, params: ParametersHolder): ProductHandler {
  return ProductHandler()
}

private fun productRepository(scope: Scope, params: ParametersHolder): ProductRepository {
  return clearOnTenantSwitch(ProductRepository()) {
    clear()
  }
}

private fun productNetwork(scope: Scope, params: ParametersHolder): ProductNetwork {
  return ProductNetwork()
}

private fun productCategoryHandler(scope: Scope, params: ParametersHolder):
    ProductCategoryHandler {
  return ProductCategoryHandler()
}

private fun productCategoryRepository(scope: Scope, params: ParametersHolder):
    ProductCategoryRepository {
  return clearOnTenantSwitch(ProductCategoryRepository()) {
    clear()
  }
}

private fun productCategoryNetwork(scope: Scope, params: ParametersHolder):
    ProductCategoryNetwork {
  return ProductCategoryNetwork()
}

private fun productSubCategoryHandler(scope: Scope, params: ParametersHolder):
    ProductSubCategoryHandler {
  return ProductSubCategoryHandler()
}

private fun productSubCategoryRepository(scope: Scope, params: ParametersHolder):
    ProductSubCategoryRepository {
  return clearOnTenantSwitch(ProductSubCategoryRepository()) {
    clear()
  }
}
