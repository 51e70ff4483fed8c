package com.seldaro.example.start

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.feature.inventory.barcode.handler.BarcodeHandler
import com.seldaro.commerce.feature.inventory.barcode.network.BarcodeNetwork
import com.seldaro.commerce.feature.inventory.handler.CouponHandler
import com.seldaro.commerce.feature.inventory.handler.InventoryHandler
import com.seldaro.commerce.feature.inventory.network.coupon.CouponNetwork
import com.seldaro.commerce.feature.inventory.network.discount.DiscountNetwork
import com.seldaro.commerce.feature.inventory.network.inventory.InventoryNetwork
import com.seldaro.commerce.feature.inventory.network.product_color.ProductColorNetwork
import com.seldaro.commerce.feature.inventory.network.size.SizeNetwork
import com.seldaro.commerce.feature.inventory.network.uom.UOMNetwork
import com.seldaro.commerce.feature.inventory.offer.viewModel.OfferViewModel
import com.seldaro.commerce.feature.inventory.product.handler.ProductHandler
import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.commerce.feature.inventory.product.viewModel.ProductViewModel
import com.seldaro.commerce.feature.inventory.productCategory.handler.ProductCategoryHandler
import com.seldaro.commerce.feature.inventory.productCategory.viewModel.ProductCategoryViewModel
import com.seldaro.commerce.feature.inventory.productSubCategory.viewModel.ProductSubCategoryViewModel
import com.seldaro.commerce.feature.inventory.viewModel.tag.TagViewModel
import com.seldaro.core.feature.inventory.barCode.network.CreateBarcodeRequest
import com.seldaro.core.feature.inventory.barCode.network.RetrieveBarcodeRequest
import com.seldaro.core.feature.inventory.barCode.network.UpdateBarcodeRequest
import com.seldaro.core.feature.inventory.color.network.CreateColorRequest
import com.seldaro.core.feature.inventory.color.network.RetrieveProductColorRequest
import com.seldaro.core.feature.inventory.color.network.UpdateColorRequest
import com.seldaro.core.feature.inventory.coupon.network.CreateCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.RetrieveCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.UpdateCouponRequest
import com.seldaro.core.feature.inventory.discount.network.CreateDiscountRequest
import com.seldaro.core.feature.inventory.discount.network.RetrieveDiscountRequest
import com.seldaro.core.feature.inventory.inventory.network.CreateInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.RetrieveInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.UpdateInventoryRequest
import com.seldaro.core.feature.inventory.network.DeleteBarcodeRequest
import com.seldaro.core.feature.inventory.network.DeleteColorRequest
import com.seldaro.core.feature.inventory.network.DeleteDiscountRequest
import com.seldaro.core.feature.inventory.network.DeleteSizeRequest
import com.seldaro.core.feature.inventory.network.DeleteUOMRequest
import com.seldaro.core.feature.inventory.size.network.CreateSizeRequest
import com.seldaro.core.feature.inventory.size.network.RetrieveSizeRequest
import com.seldaro.core.feature.inventory.size.network.UpdateSizeRequest
import com.seldaro.core.feature.inventory.uom.network.CreateUOMRequest
import com.seldaro.core.feature.inventory.uom.network.RetrieveUOMRequest
import com.seldaro.core.feature.inventory.uom.network.UpdateUOMRequest
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.example.awaitCallback
import kotlinx.coroutines.delay

/** Creates a product at [mrp] less [discount] with 18% tax on top, of which [qty] are in stock. */
private suspend fun ProductViewModel.create(name: String, qty: Long, mrp: Double, discount: Double, categoryId: String) =
    awaitCallback<Boolean> {
        createNewProduct(
            true, name, qty, "$name for the shop", categoryId, "", mrp * 0.6, mrp, discount, mrp - discount,
            mrp - discount, (mrp - discount) * 1.18, 9.0, 9.0, 0.0, "inr", "₹", "INR", 0, 18.0,
            manageInventory = 1, callBack = it,
        )
    }

/** The catalogue jobs: products through their view model and handler rules, then the attributes. */
suspend fun runGroupBJobs() {
    runProductJobs()
    runCategoryJobs()
    runAttributeJobs()
    runOfferAndBarcodeJobs()
}

private suspend fun runCategoryJobs() {
    val business = BusinessHandler.shared().business.value
    val categories = ProductCategoryViewModel(business = business)
    println("categories: create Kitchen ${awaitCallback<Boolean> { categories.createNewCategory("Kitchen", it) }}")
    println("categories: create Garden ${awaitCallback<Boolean> { categories.createNewCategory("Garden", it) }}")
    val garden = categories.allCategory.value.first { it.name == "Garden" }
    println("categories: rename Garden ${awaitCallback<Boolean> { categories.updateCategory("Garden and patio", garden.id, it) }}")
    categories.retrieve()
    delay(300)
    println("categories: listed ${categories.allCategory.value.map { it.name }}")
    ProductCategoryHandler.shared().selectCategoryForNavigation(garden)
    println("categories: selected for navigation ${ProductCategoryHandler.shared().getSelectedCategoryForNavigation()?.name}")

    val subCategories = ProductSubCategoryViewModel(business)
    categories.selectCategory(categories.allCategory.value.first { it.name == "Kitchen" })
    delay(100)
    println("sub-categories: create Kettles ${awaitCallback<Boolean> { subCategories.createNewSubCategory("Kettles", it) }}")
    println("sub-categories: create Pans ${awaitCallback<Boolean> { subCategories.createNewSubCategory("Pans", it) }}")
    val pans = subCategories.getAllSubCategory().value.first { it.name == "Pans" }
    println("sub-categories: move Pans to Garden ${awaitCallback<Boolean> { subCategories.update("Pans", pans.id, garden, it) }}")
    subCategories.fetchAll()
    delay(300)
    println("sub-categories: listed ${subCategories.getAllSubCategory().value.map { it.name + " in " + it.productCategoryId }}")
    subCategories.loadForCategoryStorage(garden.id)
    delay(100)
    println("sub-categories: of Garden ${subCategories.getAllSubCategoryForCategory().value.map { it.name }}")
    println("sub-categories: delete Pans ${awaitCallback<Boolean> { subCategories.deleteSubCategory(pans.id, it) }}")
    println("categories: delete Garden ${awaitCallback<Boolean> { categories.deleteCategory(garden.id, it) }}")
    println("categories: delete Garden again ${awaitCallback<Boolean> { categories.deleteCategory(garden.id, it) }}")
    println("categories: listed ${categories.allCategory.value.map { it.name }}")
}

private suspend fun runProductJobs() {
    val business = BusinessHandler.shared().business.value
    val products = ProductViewModel(business)
    val handler = ProductHandler.shared()

    println("products: create Kettle ${products.create("Kettle", 12, 1000.0, 100.0, "kitchen")}")
    println("products: create Toaster ${products.create("Toaster", 3, 2500.0, 0.0, "kitchen")}")
    println("products: create Lamp ${products.create("Lamp", 0, 800.0, 50.0, "lighting")}")
    delay(200)
    products.loadProduct()
    delay(300)
    println("products: loaded ${products.products.value.map { it.name }}")
    println("products: prices ${products.priceViewModel.allPrices.value.map { it.finalPrice }}")
    products.changeSearchQuery("toast")
    delay(200)
    println("products: search 'toast' ${products.products.value.map { it.name }}")
    products.loadMore()
    delay(300)
    println("products: load more, more pages ${products.hasMorePages.value}, page ${products.currentPage.value}")

    val kettle = products.allProducts.value.first { it.name == "Kettle" }
    val edited = awaitCallback<Boolean> {
        products.updateProduct(
            kettle.id, true, "Electric Kettle", 12, kettle.description, kettle.categoryId, "", 600.0, 1200.0,
            200.0, 1000.0, 1000.0, 1180.0, 9.0, 9.0, 0.0, "inr", "₹", "INR", 0, 18.0, manageInventory = 1, callBack = it,
        )
    }
    delay(200)
    val price = products.priceViewModel.repository.findById(products.allProducts.value.first { it.id == kettle.id }.productPriceId)
    println("products: edit name and price $edited -> ${products.allProducts.value.first { it.id == kettle.id }.name}, mrp ${price?.mrp}")

    products.allProducts.value.forEach { p ->
        val pr = products.priceViewModel.repository.findById(p.productPriceId)
        val effective = pr?.let { handler.calculateEffectivePrice(it.mrp.toDouble(), it.discount.toDouble(), it.tax, it.taxIncluded) }
        println("products: ${p.name}: effective price $effective, stock ${handler.categorizeStockLevel(p)}, available ${handler.checkAvailability(p)}")
    }
    println("products: kitchen ${handler.filterByCategory(products.allProducts.value, "kitchen").map { it.name }}")

    val lamp = products.allProducts.value.first { it.name == "Lamp" }
    println("products: blacklist Lamp ${awaitCallback<Boolean> { products.blacklistProduct(lamp, it) }}")
    val toaster = products.allProducts.value.first { it.name == "Toaster" }
    println("products: delete Toaster ${awaitCallback<Boolean> { products.deleteProduct(toaster, it) }}")
    println("products: delete Toaster again ${awaitCallback<Boolean> { products.deleteProduct(toaster, it) }}")
    delay(200)
    println("products: listed ${products.products.value.map { it.name }}")
    val listed = ProductNetwork.shared().retrieveAsync(RetrieveProductRequest(business.id)).getOrNull()?.payload
    println("products: backend now lists ${listed?.map { it.name }}")
}

/** Tags through their view model; colours, sizes, units, discounts, coupons and stock through their networks and handlers. */
private suspend fun runAttributeJobs() {
    val business = BusinessHandler.shared().business.value
    val b = business.id

    val tags = TagViewModel(business)
    println("tags: create Organic ${awaitCallback<Boolean> { tags.createNewTag("Organic", "Grown without pesticides", it) }}")
    println("tags: create Local ${awaitCallback<Boolean> { tags.createNewTag("Local", "From nearby farms", it) }}")
    val local = tags.allTag.value.first { it.name == "Local" }
    println("tags: update Local ${awaitCallback<Boolean> { tags.updateTag("Local produce", local.id!!, "Within 50 km", it) }}")
    println("tags: delete Local ${awaitCallback<Boolean> { tags.deleteTag(local.id!!, it) }}")
    println("tags: delete Local again ${awaitCallback<Boolean> { tags.deleteTag(local.id!!, it) }}")
    val freshTags = TagViewModel(business)
    freshTags.fetchAllTag()
    delay(200)
    println("tags: listed ${freshTags.allTag.value.map { it.name }}")

    val colors = ProductColorNetwork.shared()
    val red = colors.createAsync(CreateColorRequest("Red", "#ff0000", b)).getOrThrow().payload!!
    colors.createAsync(CreateColorRequest("Blue", "#0000ff", b))
    println("colours: update Red ${colors.updateAsync(UpdateColorRequest(red.id, "Crimson", "#dc143c", b)).getOrThrow().payload?.name}")
    println("colours: listed ${colors.retrieveAsync(RetrieveProductColorRequest(b)).getOrThrow().payload?.map { it.name }}")
    println("colours: delete Crimson ${colors.deleteAsync(DeleteColorRequest(red.id)).isSuccess}, again ${colors.deleteAsync(DeleteColorRequest(red.id)).exceptionOrNull()?.message}")

    val sizes = SizeNetwork.shared()
    val m = sizes.createAsync(CreateSizeRequest("M", "Medium", b)).getOrThrow().payload!!
    sizes.createAsync(CreateSizeRequest("L", "Large", b))
    println("sizes: update M ${sizes.updateAsync(UpdateSizeRequest(m.id, "M", "Medium (38-40)", b)).getOrThrow().payload?.description}")
    sizes.deleteAsync(DeleteSizeRequest(m.id))
    println("sizes: listed ${sizes.retrieveAsync(RetrieveSizeRequest(b)).getOrThrow().payload?.map { it.name }}")

    val units = UOMNetwork.shared()
    val kg = units.createAsync(CreateUOMRequest("kg", "Kilogram", b)).getOrThrow().payload!!
    units.createAsync(CreateUOMRequest("pc", "Piece", b))
    println("units: update kg ${units.updateAsync(UpdateUOMRequest(kg.id, "kg", "Kilogram (1000 g)", b)).getOrThrow().payload?.description}")
    units.deleteAsync(DeleteUOMRequest(kg.id))
    println("units: listed ${units.retrieveAsync(RetrieveUOMRequest(b)).getOrThrow().payload?.map { it.name }}")

    val discounts = DiscountNetwork.shared()
    val summer = discounts.createAsync(CreateDiscountRequest("Summer", "10% off", b)).getOrThrow().payload!!
    println("discounts: listed ${discounts.retrieveAsync(RetrieveDiscountRequest(b)).getOrThrow().payload?.map { it.name }}")
    println("discounts: delete Summer ${discounts.deleteAsync(DeleteDiscountRequest(summer.id)).isSuccess}")

    val coupons = CouponNetwork.shared()
    val couponHandler = CouponHandler.shared()
    coupons.createAsync(CreateCouponRequest("WELCOME50", "50 off", b, amount = 50))
    val big = coupons.createAsync(CreateCouponRequest("BIG500", "500 off", b, amount = 500)).getOrThrow().payload!!
    coupons.updateAsync(UpdateCouponRequest(big.id, big.name, big.description, b, amount = 500, isDeleted = 1))
    val listed = coupons.retrieveAsync(RetrieveCouponRequest(b)).getOrThrow().payload.orEmpty()
    listed.forEach {
        println("coupons: ${it.name}: applicable ${couponHandler.isCouponApplicable(it)}, discount on 300 = ${couponHandler.calculateDiscountAmount(it, 300)}")
    }
    println("coupons: filter 'welcome' ${couponHandler.filterCoupons(listed, "welcome").map { it.name }}")

    val stock = InventoryNetwork.shared()
    val inventoryHandler = InventoryHandler.shared()
    val kettle = stock.createAsync(CreateInventoryRequest("p-kettle", "", 12, "8901234567890", "KET-01", b)).getOrThrow().payload!!
    stock.createAsync(CreateInventoryRequest("p-lamp", "", 7, "8901234567891", "LMP-01", b))
    stock.updateAsync(kettle.let { UpdateInventoryRequest(it.id, it.productId, "", 4, it.barCode, it.shortCode, b) })
    val items = stock.retrieveAsync(RetrieveInventoryRequest(b)).getOrThrow().payload.orEmpty()
    items.forEach { println("stock: ${it.shortCode} quantity ${it.quantity}, low ${inventoryHandler.isLowStock(it)}") }
    println("stock: by barcode 8901234567891 -> ${inventoryHandler.resolveByBarcode(items, "8901234567891")?.shortCode}")
    println("stock: by SKU KET-01 -> ${inventoryHandler.resolveBySku(items, "KET-01")?.productId}, by SKU XYZ -> ${inventoryHandler.resolveBySku(items, "XYZ")}")
    println("stock: quantity 0 valid ${inventoryHandler.validateQuantity(0)}, 3 valid ${inventoryHandler.validateQuantity(3)}")
}

/** Offers through their view model; barcodes through their network and the handler's repository. */
private suspend fun runOfferAndBarcodeJobs() {
    val business = BusinessHandler.shared().business.value
    val offers = OfferViewModel(business = business)
    println("offers: create Festive ${awaitCallback<Boolean> { offers.create("Festive", "100", "999", "100 off above 999", it) }}")
    println("offers: create Weekend ${awaitCallback<Boolean> { offers.create("Weekend", "50", "499", "50 off above 499", it) }}")
    val weekend = offers.allData.value.first { it.name == "Weekend" }
    println("offers: update Weekend ${awaitCallback<Boolean> { offers.update("Weekend", weekend.id!!, "75", "499", "75 off above 499", it) }}")
    println("offers: update unknown ${awaitCallback<Boolean> { offers.update("X", "no-such-offer", "1", "1", "", it) }}")
    awaitCallback<Unit> { done -> offers.deleteOffer(offers.allData.value.first { it.name == "Festive" }.id!!) { done(Unit) } }
    val fresh = OfferViewModel(business = business)
    fresh.retrieve()
    delay(300)
    println("offers: listed ${fresh.allData.value.map { "${it.name} ${it.offerAmount} off above ${it.minimumAmount}" }}")
    fresh.loadMedia(weekend.id!!)
    delay(100)
    println("offers: media file of the selected offer ${fresh.mediaFile.value?.name}")

    val barcodes = BarcodeNetwork.shared()
    val b = business.id
    val first = barcodes.createAsync(CreateBarcodeRequest("8901234567890", "p-kettle", b)).getOrThrow().payload!!
    barcodes.createAsync(CreateBarcodeRequest("8901234567891", "p-lamp", b))
    println("barcodes: update ${barcodes.updateAsync(UpdateBarcodeRequest(first.id, "8901234567899", "p-kettle", b)).getOrThrow().payload?.barcode}")
    println("barcodes: delete ${barcodes.deleteAsync(DeleteBarcodeRequest(first.id)).isSuccess}, again ${barcodes.deleteAsync(DeleteBarcodeRequest(first.id)).isSuccess}")
    val repository = BarcodeHandler.shared().repository
    repository.setAllData(barcodes.retrieveAsync(RetrieveBarcodeRequest(b)).getOrThrow().payload)
    delay(100)
    println("barcodes: listed ${repository.allData.value.map { "${it.barcode} for ${it.productId}" }}")
}
