package com.seldaro.example.start

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.feature.analytics.handler.InventoryAnalyticsHandler
import com.seldaro.commerce.feature.bundle.handler.ProductBundleHandler
import com.seldaro.commerce.feature.bundle.viewModel.ProductBundleViewModel
import com.seldaro.core.feature.bundle.network.UpdateProductBundleRequest
import com.seldaro.example.awaitCallback
import com.seldaro.commerce.feature.digital.handler.DigitalProductCommerceHandler
import com.seldaro.commerce.feature.digital.network.DigitalProductCommerceNetwork
import com.seldaro.commerce.feature.digital.repository.DigitalProductRepository
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.digital.model.DigitalDelivery
import com.seldaro.core.feature.digital.model.DigitalProduct
import com.seldaro.core.feature.digital.network.RetrieveDigitalProductRequest
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import com.seldaro.commerce.feature.inventory.purchaseorder.handler.PurchaseOrderHandler
import com.seldaro.commerce.feature.inventory.purchaseorder.network.PurchaseOrderNetwork
import com.seldaro.core.feature.inventory.purchaseorder.model.PurchaseOrderItem
import com.seldaro.core.feature.inventory.purchaseorder.network.CancelPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CreatePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.ReceivePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.RetrievePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.SendPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.UpdatePurchaseOrderRequest
import com.seldaro.commerce.feature.variant.viewModel.ProductVariantViewModel
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.variant.model.VariantOption
import com.seldaro.core.feature.variant.network.UpdateProductVariantRequest
import com.seldaro.commerce.feature.inventory.supplier.handler.SupplierHandler
import com.seldaro.commerce.feature.inventory.supplier.network.SupplierNetwork
import com.seldaro.core.feature.inventory.supplier.network.CreateSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.DeleteSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.RetrieveSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.UpdateSupplierRequest

/** Runs a suspending callback-style call and hands back what it reported. */
suspend fun <T> reported(block: suspend ((T) -> Unit) -> Unit): T? {
    var result: T? = null
    block { result = it }
    return result
}

/** A short run of group D's jobs against the backend stand-in. */
suspend fun runGroupDJobs() {
    val businessId = BusinessHandler.shared().getMyBusinessId()
    runSupplierJob(businessId)
    runPurchaseOrderJob(businessId)
    runDigitalProductJob(businessId)
    runInventoryAnalyticsJob(businessId)
    runProductBundleJob()
    runProductVariantJob()
}

/** The first value of [flow] that is not null (a report the handler stored). */
suspend fun <T : Any> arrived(flow: StateFlow<T?>): T = withTimeout(10_000) { flow.first { it != null }!! }

/** Puts the stock of one product (as the backend's product records hold it) into the backend. */
suspend fun seedProduct(businessId: String, name: String, categoryId: String, quantity: Int, costPrice: Double, price: Double, sold: Int) =
    seedBackend("/api/inventory/product/", "create", buildJsonObject {
        put("businessId", businessId); put("name", name); put("categoryId", categoryId); put("quantity", quantity)
        put("costPrice", costPrice); put("price", price); put("soldQuantity", sold)
    })

/**
 * Puts a record into the backend the way the app's back office would (the library has no call
 * that creates it); answers the stored record's id.
 */
suspend fun seedBackend(path: String, op: String, record: JsonElement): String {
    val reply = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(path, op)) {
        contentType(ContentType.Application.Json)
        setBody(record)
    }.bodyAsText()
    return AppJson.json.parseToJsonElement(reply).jsonObject["payload"]!!.jsonObject["id"]!!.jsonPrimitive.content
}

private suspend fun runSupplierJob(businessId: String) {
    val network = SupplierNetwork.shared()
    val created = network.createAsync(CreateSupplierRequest("Northwind", "orders@northwind.test", "555-0100", businessId))
    println("supplier create: ${created.getOrNull()?.payload}")
    val id = created.getOrNull()?.payload?.id ?: return
    println("supplier update: ${reported { network.update(UpdateSupplierRequest(id, phone = "555-0199"), it) }?.payload}")
    val listed = network.retrieveAsync(RetrieveSupplierRequest(businessId)).getOrNull()?.payload.orEmpty()
    SupplierHandler.shared().repository.emitAllSuppliers(listed)
    println("suppliers: ${SupplierHandler.shared().repository.allSuppliers.value}")
    println("supplier delete: ${network.deleteAsync(DeleteSupplierRequest(id)).isSuccess}")
    println("supplier delete again: ${network.deleteAsync(DeleteSupplierRequest(id)).exceptionOrNull()?.message}")
}

private suspend fun runDigitalProductJob(businessId: String) {
    val handler = DigitalProductCommerceHandler.shared()
    val repository = DigitalProductRepository.shared()
    val draft = DigitalProduct(name = "Field guide (PDF)", fileUrl = "files/guide.pdf", fileSize = 5_452_595, businessId = businessId)
    println("digital validate draft: ${handler.validate(draft)}; empty: ${handler.validate(DigitalProduct())}")
    val id = seedBackend("/api/digital", "/create", AppJson.json.encodeToJsonElement(DigitalProduct.serializer(), draft))
    val product = reported { SeldaroKoin.get<DigitalProductCommerceNetwork>().retrieve(RetrieveDigitalProductRequest(id), it) }?.payload
    println("digital retrieve: $product, size ${product?.let(handler::formatFileSize)}")
    product?.let { repository.addProduct(it) }
    val now = "2026-12-17T10:00:00Z"
    repository.addDelivery(DigitalDelivery("d-1", id, "c-1", "DELIVERED", 1, 3, "2026-12-31T00:00:00Z"))
    repository.addDelivery(DigitalDelivery("d-2", id, "c-2", "DELIVERED", 0, 0, "2026-12-01T00:00:00Z"))
    repository.updateDeliveryDownloadCount("d-1", 3)
    for (delivery in repository.deliveries.value) {
        println("delivery ${delivery.id}: remaining ${handler.remainingDownloads(delivery)}, " +
            "status ${handler.deliveryDisplayStatus(delivery, now)}, expired ${handler.isExpired(delivery, now)}, " +
            "can download ${handler.canDownload(delivery, now)}")
    }
}

private suspend fun runInventoryAnalyticsJob(businessId: String) {
    seedProduct(businessId, "Hammer", "tools", 40, 6.0, 10.0, 80)
    seedProduct(businessId, "Saw", "tools", 10, 15.0, 25.0, 5)
    seedProduct(businessId, "Watch", "watches", 5, 60.0, 120.0, 10)
    val handler = InventoryAnalyticsHandler.shared()
    handler.fetchValuation(businessId)
    println("valuation: ${arrived(handler.repository.valuation)}")
    handler.fetchTurnover(businessId)
    println("turnover: ${arrived(handler.repository.turnover)}")
    handler.fetchCategoryPerformance(businessId)
    println("category performance: ${arrived(handler.repository.categoryPerformance)}")
    handler.fetchProfitMargin(businessId)
    println("profit margin: ${arrived(handler.repository.profitMargin)}")
}

private suspend fun runProductBundleJob() {
    val bundles = ProductBundleViewModel(BusinessHandler.shared().business.value)
    ProductBundleHandler.shared().onCreateNew = { println("bundle created: ${it.name}") }
    println("bundle create: ${awaitCallback<Boolean> { bundles.createBundle("Starter kit", listOf("p-1", "p-2"), 49.0, it) }}")
    println("bundle create: ${awaitCallback<Boolean> { bundles.createBundle("Pro kit", listOf("p-1", "p-3"), 99.0, it) }}")
    val starter = bundles.allBundles.value.first { it.name == "Starter kit" }
    println("bundle update: ${awaitCallback<Boolean> { bundles.updateBundle(UpdateProductBundleRequest(starter.id!!, price = 45.0), it) }}")
    println("bundle delete: ${awaitCallback<Boolean> { bundles.deleteBundle(starter.id!!, it) }}")
    println("bundle delete again: ${awaitCallback<Boolean> { bundles.deleteBundle(starter.id!!, it) }}")
    println("bundles listed: ${awaitCallback<Boolean> { bundles.fetchAllBundles(it) }} ${bundles.allBundles.value}")
}

private suspend fun runPurchaseOrderJob(businessId: String) {
    val network = PurchaseOrderNetwork.shared()
    val items = listOf(PurchaseOrderItem("p-1", 20, 6.0))
    val first = network.createAsync(CreatePurchaseOrderRequest("s-1", businessId, items = items)).getOrNull()?.payload
    val second = network.createAsync(CreatePurchaseOrderRequest("s-1", businessId, items = items)).getOrNull()?.payload
    println("purchase order create: $first")
    val id = first?.id ?: return
    val more = items + PurchaseOrderItem("p-2", 5, 15.0)
    println("purchase order update: ${reported { network.update(UpdatePurchaseOrderRequest(id, more), it) }?.payload?.items}")
    println("purchase order send: ${network.sendAsync(SendPurchaseOrderRequest(id)).getOrNull()?.payload?.status}")
    println("purchase order receive: ${network.receiveAsync(ReceivePurchaseOrderRequest(id)).getOrNull()?.payload?.status}")
    println("cancel a received order: ${network.cancelAsync(CancelPurchaseOrderRequest(id, "late")).exceptionOrNull()?.message}")
    println("cancel a draft: ${network.cancelAsync(CancelPurchaseOrderRequest(second?.id ?: "", "not needed")).getOrNull()?.payload?.status}")
    val received = network.retrieveAsync(RetrievePurchaseOrderRequest(businessId, status = "RECEIVED")).getOrNull()?.payload.orEmpty()
    PurchaseOrderHandler.shared().getRepository().emitAllPurchaseOrders(received.toMutableList())
    println("received orders: ${PurchaseOrderHandler.shared().getRepository().allPurchaseOrders.value.map { it.id }}")
}

private suspend fun runProductVariantJob() {
    val variants = ProductVariantViewModel("tee-1", BusinessHandler.shared().business.value)
    val handler = variants.handler
    println("variant group: ${awaitCallback<Boolean> { variants.addGroup("Size", listOf("S", "M"), it) }}")
    println("variant group: ${awaitCallback<Boolean> { variants.addGroup("Color", listOf("Red", "Blue"), it) }}")
    println("combinations: ${handler.generateCombinations(variants.allGroups.value).map { c -> c.joinToString("/") { it.value } }}")
    println("generate: ${awaitCallback<Boolean> { variants.generateVariants(Money.fromDouble(19.99), it) }} ${variants.allVariants.value.map { it.sku }}")
    val mRed = handler.findVariantByOptions(variants.allVariants.value, listOf(VariantOption("color", "red"), VariantOption("size", "m")))!!
    val sBlue = handler.findVariantByOptions(variants.allVariants.value, listOf(VariantOption("Size", "S"), VariantOption("Color", "Blue")))!!
    awaitCallback<Boolean> { variants.updateVariant(UpdateProductVariantRequest(mRed.id!!, Money.fromDouble(24.5), 8), it) }
    awaitCallback<Boolean> { variants.updateVariant(UpdateProductVariantRequest(sBlue.id!!, quantity = 3, isActive = false), it) }
    val all = ProductVariantViewModel("tee-1", BusinessHandler.shared().business.value).also { awaitCallback<Boolean> { done -> it.loadVariants(done) } }.allVariants.value
    println("red: ${handler.filterByOption(all, "Color", "Red").map { it.sku }}, in stock: ${handler.filterInStock(all).map { it.sku }}, " +
        "active: ${handler.filterActive(all).size}, sizes: ${handler.availableValuesForOption(all, "size")}")
    println("price range: ${handler.priceRange(all)}, total stock: ${handler.totalStock(all)}")
    println("generate again: ${awaitCallback<Boolean> { variants.generateVariants(Money.fromDouble(19.99), it) }} ${variants.allVariants.value.size} variants")
}
