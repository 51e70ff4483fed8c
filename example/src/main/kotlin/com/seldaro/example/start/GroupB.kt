package com.seldaro.example.start

import com.seldaro.commerce.di.clearOnTenantSwitch
import com.seldaro.commerce.feature.inventory.product.handler.ProductHandler
import com.seldaro.commerce.feature.inventory.product.network.IProductNetwork
import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.commerce.feature.inventory.product.repository.ProductRepository
import com.seldaro.commerce.feature.inventory.productPrice.network.IProductPriceNetwork
import com.seldaro.commerce.feature.inventory.productPrice.network.ProductPriceNetwork
import com.seldaro.commerce.feature.inventory.productPrice.repository.ProductPriceRepository
import com.seldaro.commerce.feature.inventory.productCategory.handler.ProductCategoryHandler
import com.seldaro.commerce.feature.inventory.productCategory.network.IProductCategoryNetwork
import com.seldaro.commerce.feature.inventory.productCategory.network.ProductCategoryNetwork
import com.seldaro.commerce.feature.inventory.productCategory.repository.IProductCategoryRepository
import com.seldaro.commerce.feature.inventory.productCategory.repository.ProductCategoryRepository
import com.seldaro.commerce.feature.inventory.productSubCategory.handler.ProductSubCategoryHandler
import com.seldaro.commerce.feature.inventory.productSubCategory.network.IProductSubCategoryNetwork
import com.seldaro.commerce.feature.inventory.productSubCategory.network.ProductSubCategoryNetwork
import com.seldaro.commerce.feature.inventory.productSubCategory.repository.IProductSubCategoryRepository
import com.seldaro.commerce.feature.inventory.productSubCategory.repository.ProductSubCategoryRepository
import org.koin.dsl.bind
import org.koin.dsl.module

/** The catalogue classes, registered the way `di/InventoryModule` does until that module is in. */
val groupBModule = module {
    single { ProductNetwork() } bind IProductNetwork::class
    single { ProductRepository().clearOnTenantSwitch { clear() } }
    single { ProductHandler() }

    single { ProductPriceNetwork() } bind IProductPriceNetwork::class
    single { ProductPriceRepository().clearOnTenantSwitch { clear() } }

    single { ProductCategoryNetwork() } bind IProductCategoryNetwork::class
    single { ProductCategoryRepository().clearOnTenantSwitch { clear() } } bind IProductCategoryRepository::class
    single { ProductCategoryHandler() }

    single { ProductSubCategoryNetwork() } bind IProductSubCategoryNetwork::class
    single { ProductSubCategoryRepository().clearOnTenantSwitch { clear() } } bind IProductSubCategoryRepository::class
    single { ProductSubCategoryHandler() }
}
