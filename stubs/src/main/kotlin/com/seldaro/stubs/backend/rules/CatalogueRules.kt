// Part of the backend stand-in (the backend is not in the repo): the catalogue ops whose answer
// has another shape than the generic handling gives. Every rule works on the stored records.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubBackend
import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

private fun JsonObject.text(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

/** Renames the request fields a product request sends under other names than the product holds. */
private fun productFields(body: JsonObject): JsonObject {
    val names = mapOf(
        "productName" to "name", "productDescription" to "description", "subcategoryId" to "subCategoryId",
        "minOrderQuantity" to "quantity", "qty" to "quantity", "inventoryQuantityManageSystem" to "manageInventory",
        "productTypeEnum" to "productType", "hsnTaxCode" to "hsn", "vendorId" to "createdBy", "priceId" to "productPriceId",
    )
    val renamed = body.entries.associate { (k, v) -> (names[k] ?: k) to v }
    // An update sends the label ("Product"/"Service") as type and the kind as productType; a
    // create sends the label as productType and the kind as productTypeEnum.
    val label = body["productTypeEnum"]?.let { body["productType"] }
    return JsonObject(if (label != null) renamed + ("type" to label) else renamed)
}

private const val PRODUCTS = "inventory/product"
private const val PRICES = "inventory/productPrice"
private const val BLACKLIST = "inventory/blacklist"

/** A price record as its callers read it: the bare object, keyed by `_id`. */
private fun priceBody(record: JsonObject): JsonObject =
    JsonObject(record + ("_id" to record["id"]!!) + ("status" to JsonPrimitive("SUCCESS")))

private fun raw(body: JsonElement) = StubReply(200, "SUCCESS", "OK", body, raw = true)

val catalogueRules: Map<String, (StubCall) -> StubReply> = mapOf(
    "CREATE_PRODUCT" to { call -> StubBackend.ok(call.backend.create(PRODUCTS, productFields(call.body))) },
    "UPDATE_PRODUCT" to { call ->
        val id = call.body.text("id").orEmpty()
        call.backend.merge(PRODUCTS, id, productFields(call.body))
            ?.let { StubBackend.ok(JsonObject(mapOf("product" to it))) }
            ?: StubBackend.fail(404, "unknown id $id")
    },
    // Lists the business's products that it has not blacklisted; with a page size, only that page.
    "RETRIEVE_PRODUCT" to { call ->
        val businessId = call.body.text("businessId")
        val hidden = call.backend.table(BLACKLIST).values
            .filter { it.text("businessId") == businessId }.mapNotNull { it.text("productId") }.toSet()
        val filter = JsonObject(call.body - "page" - "pageSize")
        val found = call.backend.find(PRODUCTS, filter).filter { it.text("id") !in hidden }
        val size = (call.body["pageSize"] as? JsonPrimitive)?.intOrNull ?: 0
        val page = (call.body["page"] as? JsonPrimitive)?.intOrNull ?: 0
        StubBackend.ok(JsonArray(if (size > 0) found.drop(page * size).take(size) else found))
    },
    "BLACKLIST_PRODUCT" to { call ->
        val productId = call.body.text("productId").orEmpty()
        if (call.backend.table(PRODUCTS).containsKey(productId)) StubBackend.ok(call.backend.create(BLACKLIST, call.body))
        else StubBackend.fail(404, "unknown product $productId")
    },
    // Prices travel as bare objects: the create request wraps the price, an update names it by
    // priceId and sends the currency as an object.
    "CREATE_PRODUCT_PRICE" to { call ->
        val price = call.body["productPrice"] as? JsonObject ?: JsonObject(emptyMap())
        val record = JsonObject(price - "_id" + ("businessId" to (call.body["businessId"] ?: JsonPrimitive(""))))
        raw(priceBody(call.backend.create(PRICES, record)))
    },
    "UPDATE_PRODUCT_PRICE" to { call ->
        val id = call.body.text("priceId").orEmpty()
        val currency = call.body["currency"] as? JsonObject
        val changes = JsonObject(
            call.body - "priceId" - "currency" + listOfNotNull(
                currency?.get("id")?.let { "currencyId" to it },
                currency?.get("symbol")?.let { "currencySymbol" to it },
                currency?.get("code")?.let { "currencyCode" to it },
            )
        )
        call.backend.merge(PRICES, id, changes)?.let { raw(priceBody(it)) } ?: StubBackend.fail(404, "unknown price $id")
    },
    "RETRIEVE_PRODUCT_PRICE" to { call -> raw(JsonArray(call.backend.find(PRICES, call.body).map(::priceBody))) },
    // A price is named by priceId on delete.
    "DELETE_PRODUCT_PRICE" to { call ->
        val id = call.body.text("priceId").orEmpty()
        call.backend.table(PRICES).remove(id)?.let { StubBackend.ok(it) } ?: StubBackend.fail(404, "unknown price $id")
    },
    // A tag is named by productTagId on delete.
    "DELETE_PRODUCT_TAG" to { call ->
        val id = call.body.text("productTagId").orEmpty()
        call.backend.table(call.resource).remove(id)?.let { StubBackend.ok(it) } ?: StubBackend.fail(404, "unknown id $id")
    },
)
