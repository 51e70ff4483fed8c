package com.seldaro.example.start

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.feature.inventory.product.handler.ProductHandler
import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.commerce.feature.inventory.product.viewModel.ProductViewModel
import com.seldaro.commerce.feature.inventory.productCategory.handler.ProductCategoryHandler
import com.seldaro.commerce.feature.inventory.productCategory.viewModel.ProductCategoryViewModel
import com.seldaro.commerce.feature.inventory.productSubCategory.viewModel.ProductSubCategoryViewModel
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
