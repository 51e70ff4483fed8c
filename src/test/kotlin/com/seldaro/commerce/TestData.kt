package com.seldaro.commerce

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.commerce.feature.inventory.product.repository.ProductRepository
import com.seldaro.commerce.feature.inventory.repository.InventoryRepository
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.inventory.inventory.model.Inventory
import com.seldaro.core.feature.invoice.model.CustomerInvoice
import com.seldaro.core.feature.loyalty.model.LoyaltyProgram
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.core.feature.sale.model.Sale
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.stubs.backend.StubBackend
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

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

/** Puts the stock of one product (as the backend's product records hold it) into the backend. */
suspend fun seedProduct(businessId: String, name: String, categoryId: String, quantity: Int, costPrice: Double, price: Double, sold: Int) =
    seedBackend("/api/inventory/product/", "create", buildJsonObject {
        put("businessId", businessId); put("name", name); put("categoryId", categoryId); put("quantity", quantity)
        put("costPrice", costPrice); put("price", price); put("soldQuantity", sold)
    })

/** Stores a loyalty program at the stand-in, as the back office would. */
suspend fun seedLoyaltyProgram(program: LoyaltyProgram) {
    seedBackend("/api/loyalty/programs/", "create", AppJson.json.encodeToJsonElement(LoyaltyProgram.serializer(), program))
}

/** Puts [invoices] in the backend the way checkout does; hands back the stored invoices. */
suspend fun seedInvoices(invoices: List<CustomerInvoice>): List<CustomerInvoice> = invoices.map { invoice ->
    invoice.copy(id = seedBackend("/api/invoice/", "CREATE", AppJson.json.encodeToJsonElement(CustomerInvoice.serializer(), invoice)))
}

/** Three invoices of [businessId] at [storeId], numbered from [firstNumber]. */
fun sampleInvoices(businessId: String, storeId: String, firstNumber: Long): List<CustomerInvoice> =
    listOf("Asha Rao" to 1180.0, "Vikram Iyer" to 349.5, "Asha Rao" to 99.0).mapIndexed { i, (name, total) ->
        val number = firstNumber + i
        CustomerInvoice(id = "$number", businessId = businessId, storeId = storeId, invoiceId = number, invoiceNumber = number,
            invoiceDate = "2026-12-1${i + 1}", customerId = name.lowercase().substringBefore(' '), customerName = name, dialCode = "+91",
            mobile = "98450${number % 100000}", totalPrice = Money.fromDouble(total), finalPrice = Money.fromDouble(total))
    }

/** Two lines of a sale, with their taxes. */
fun sampleSales(): List<Sale> = listOf(
    Sale(id = "s1", productName = "Cotton kurta <L>", quantity = 2, salePrice = Money.fromDouble(450.0), finalPrice = Money.fromDouble(900.0),
        sgstValue = Money.fromDouble(22.5), cgstValue = Money.fromDouble(22.5)),
    Sale(id = "s2", productName = "Silk scarf", quantity = 1, salePrice = Money.fromDouble(280.0), finalPrice = Money.fromDouble(280.0),
        igstValue = Money.fromDouble(14.0)),
)

/** The catalogue the cart works on: two products with their prices, one kept in an inventory. */
suspend fun seedCatalogue(cart: CartViewModel) {
    SeldaroKoin.get<ProductRepository>().emitAllProductsState(
        listOf(
            Product(id = "prod-tea", name = "Tea", quantity = 5, productPriceId = "price-tea"),
            Product(id = "prod-cake", name = "Cake", quantity = 1, productPriceId = "price-cake"),
        )
    )
    SeldaroKoin.get<InventoryRepository>().emitAllInventoriesState(listOf(Inventory(id = "inv-cake", productId = "prod-cake", productPriceId = "price-cake", quantity = 1)))
    cart.registerProductPrice(ProductPrice(id = "price-tea", mrp = Money.fromDouble(12.0), price = Money.fromDouble(10.0),
        salePrice = Money.fromDouble(10.0), finalPrice = Money.fromDouble(10.0), discount = Money.fromDouble(2.0), tax = 0.5))
    cart.registerProductPrice(ProductPrice(id = "price-cake", mrp = Money.fromDouble(30.0), price = Money.fromDouble(25.0),
        salePrice = Money.fromDouble(25.0), finalPrice = Money.fromDouble(25.0), discount = Money.ZERO, tax = 1.0))
}

/** Grants the signed-in user [permissions] (the app's sign-in would carry them). */
fun grantPermissions(vararg permissions: String) {
    val user = AuthHandler.shared().repository.authUser.value
    AuthHandler.shared().repository.setUser(user.copy(permissions = (user.permissions + permissions).distinct()))
}

/** Stores orders for [business] on the stand-in, where the analytics read a business's orders. */
fun seedOrders(backend: StubBackend, business: String) {
    val day = 1_765_929_600_000L // 2025-12-17 00:00 UTC
    val hour = 3_600_000L
    listOf(
        Triple("ann", 40.0, day + 9 * hour), Triple("bob", 25.5, day + 9 * hour + 600_000),
        Triple("ann", 60.0, day + 24 * hour + 18 * hour), Triple("cy", 14.5, day + 24 * hour + 9 * hour),
    ).forEachIndexed { i, (customer, total, at) ->
        val items = JsonArray(listOf(
            JsonObject(mapOf("productId" to JsonPrimitive("p-tea"), "name" to JsonPrimitive("Green tea"), "quantity" to JsonPrimitive(i + 1))),
            JsonObject(mapOf("productId" to JsonPrimitive("p-mug"), "name" to JsonPrimitive("Mug"), "quantity" to JsonPrimitive(1))),
        ))
        backend.create("order", JsonObject(mapOf(
            "businessId" to JsonPrimitive(business), "storeId" to JsonPrimitive(if (i == 3) "store-2" else "store-1"),
            "customerId" to JsonPrimitive(customer), "total" to JsonPrimitive(total), "createdAt" to JsonPrimitive(at), "items" to items,
        )))
    }
}
