package com.seldaro.example.start

import com.seldaro.commerce.di.clearOnTenantSwitch
import com.seldaro.commerce.feature.inventory.handler.CouponHandler
import com.seldaro.commerce.feature.inventory.network.coupon.ICouponNetwork
import com.seldaro.commerce.feature.inventory.network.coupon.CouponNetwork
import com.seldaro.commerce.feature.inventory.repository.CouponRepository
import com.seldaro.commerce.feature.inventory.repository.ICouponRepository
import com.seldaro.commerce.feature.inventory.handler.DiscountHandler
import com.seldaro.commerce.feature.inventory.network.discount.IDiscountNetwork
import com.seldaro.commerce.feature.inventory.network.discount.DiscountNetwork
import com.seldaro.commerce.feature.inventory.repository.DiscountRepository
import com.seldaro.commerce.feature.inventory.repository.IDiscountRepository
import com.seldaro.commerce.feature.inventory.handler.InventoryHandler
import com.seldaro.commerce.feature.inventory.network.inventory.IInventoryNetwork
import com.seldaro.commerce.feature.inventory.network.inventory.InventoryNetwork
import com.seldaro.commerce.feature.inventory.repository.InventoryRepository
import com.seldaro.commerce.feature.inventory.handler.ProductColorHandler
import com.seldaro.commerce.feature.inventory.network.product_color.IProductColorNetwork
import com.seldaro.commerce.feature.inventory.network.product_color.ProductColorNetwork
import com.seldaro.commerce.feature.inventory.repository.ProductColorRepository
import com.seldaro.commerce.feature.inventory.repository.IProductColorRepository
import com.seldaro.commerce.feature.inventory.handler.SizeHandler
import com.seldaro.commerce.feature.inventory.network.size.ISizeNetwork
import com.seldaro.commerce.feature.inventory.network.size.SizeNetwork
import com.seldaro.commerce.feature.inventory.repository.SizeRepository
import com.seldaro.commerce.feature.inventory.repository.ISizeRepository
import com.seldaro.commerce.feature.inventory.handler.TagHandler
import com.seldaro.commerce.feature.inventory.network.tag.ITagNetwork
import com.seldaro.commerce.feature.inventory.network.tag.TagNetwork
import com.seldaro.commerce.feature.inventory.repository.TagRepository
import com.seldaro.commerce.feature.inventory.repository.ITagRepository
import com.seldaro.commerce.feature.inventory.handler.UOMHandler
import com.seldaro.commerce.feature.inventory.network.uom.IUOMNetwork
import com.seldaro.commerce.feature.inventory.network.uom.UOMNetwork
import com.seldaro.commerce.feature.inventory.repository.UOMRepository
import com.seldaro.commerce.feature.inventory.barcode.handler.BarcodeHandler
import com.seldaro.commerce.feature.inventory.barcode.network.BarcodeNetwork
import com.seldaro.commerce.feature.inventory.barcode.network.IBarcodeNetwork
import com.seldaro.commerce.feature.inventory.barcode.repository.BarcodeRepository
import com.seldaro.commerce.feature.inventory.offer.handler.OfferHandler
import com.seldaro.commerce.feature.inventory.offer.network.IOfferNetwork
import com.seldaro.commerce.feature.inventory.offer.network.OfferNetwork
import com.seldaro.commerce.feature.inventory.offer.repository.IOfferRepository
import com.seldaro.commerce.feature.inventory.offer.repository.OfferRepository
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

    single { CouponNetwork() } bind ICouponNetwork::class
    single { CouponRepository().clearOnTenantSwitch { clear() } } bind ICouponRepository::class
    single { CouponHandler() }
    single { DiscountNetwork() } bind IDiscountNetwork::class
    single { DiscountRepository().clearOnTenantSwitch { clear() } } bind IDiscountRepository::class
    single { DiscountHandler() }
    single { InventoryNetwork() } bind IInventoryNetwork::class
    single { InventoryRepository().clearOnTenantSwitch { clear() } }
    single { InventoryHandler() }
    single { ProductColorNetwork() } bind IProductColorNetwork::class
    single { ProductColorRepository().clearOnTenantSwitch { clear() } } bind IProductColorRepository::class
    single { ProductColorHandler() }
    single { SizeNetwork() } bind ISizeNetwork::class
    single { SizeRepository().clearOnTenantSwitch { clear() } } bind ISizeRepository::class
    single { SizeHandler() }
    single { TagNetwork() } bind ITagNetwork::class
    single { TagRepository().clearOnTenantSwitch { clear() } } bind ITagRepository::class
    single { TagHandler() }
    single { UOMNetwork() } bind IUOMNetwork::class
    single { UOMRepository().clearOnTenantSwitch { clear() } }
    single { UOMHandler() }

    single { OfferNetwork() } bind IOfferNetwork::class
    single { OfferRepository().clearOnTenantSwitch { clear() } } bind IOfferRepository::class
    single { OfferHandler() }

    single { BarcodeNetwork() } bind IBarcodeNetwork::class
    single { BarcodeRepository().clearOnTenantSwitch { clear() } }
    single { BarcodeHandler() }
}
