// Part of the backend stand-in (the backend is not in the repo): the sourcing and product
// structure ops whose answer has another shape than the generic handling gives. Every rule works
// on the stored records.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubBackend.Companion.fail
import com.seldaro.stubs.backend.StubBackend.Companion.ok
import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private fun JsonObject.number(key: String): Double = (this[key] as? JsonPrimitive)?.doubleOrNull ?: 0.0
private fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.content.orEmpty()

/** The business's stored products: stock on hand `quantity`, `costPrice`, `price`, `soldQuantity`. */
private fun products(call: StubCall): List<JsonObject> =
    call.backend.table("inventory/product").values.filter { it.text("businessId") == call.body.text("businessId") }

/** Inventory analytics reports are read bare (not in the envelope). */
private fun report(body: JsonObject) = StubReply(200, "SUCCESS", "OK", body, raw = true)

private fun rate(sold: Double, stock: Double) = if (stock > 0) sold / stock else 0.0

/** Units sold against stock on hand, per group of products. */
private fun turnover(call: StubCall, key: (JsonObject) -> String, name: (JsonObject) -> String): StubReply {
    val all = products(call)
    val items = all.groupBy(key).map { (id, group) ->
        val sold = group.sumOf { it.number("soldQuantity") }
        val stock = group.sumOf { it.number("quantity") }
        buildJsonObject {
            put("id", id); put("name", name(group.first()))
            put("unitsSold", sold.toLong()); put("stockOnHand", stock.toLong()); put("turnoverRate", rate(sold, stock))
        }
    }
    return report(buildJsonObject {
        put("businessId", call.body.text("businessId"))
        put("overallTurnover", rate(all.sumOf { it.number("soldQuantity") }, all.sumOf { it.number("quantity") }))
        put("items", JsonArray(items))
    })
}

private const val PURCHASE_ORDERS = "inventory/purchase-order"

/**
 * Moves the purchase order the request names from one of [from] to [to]; an unknown id gets 404,
 * an order in another status 409.
 */
private fun transition(call: StubCall, from: Set<String>, to: String): StubReply {
    val id = call.backend.idIn(call.resource, call.body) ?: return fail(400, "no id")
    val order = call.backend.table(call.resource)[id] ?: return fail(404, "unknown id $id")
    if (order.text("status") !in from) return fail(409, "purchase order $id is ${order.text("status")}")
    return ok(call.backend.merge(call.resource, id, JsonObject(call.body + ("status" to JsonPrimitive(to)))))
}

private const val DIGITAL = "digital"
private const val DELIVERIES = "digital/delivery"

val sourcingAndProductStructureRules: Map<String, (StubCall) -> StubReply> = mapOf(
    // Digital products come under `product` (or bare, when seeded); deliveries are kept apart.
    "$DIGITAL/CREATE".uppercase() to { call -> ok(call.backend.create(DIGITAL, call.body["product"] as? JsonObject ?: call.body)) },
    "$DIGITAL/UPDATE".uppercase() to { call ->
        val product = call.body["product"] as? JsonObject ?: JsonObject(emptyMap())
        call.backend.merge(DIGITAL, product.text("id"), product)?.let { ok(it) } ?: fail(404, "unknown id ${product.text("id")}")
    },
    "$DIGITAL/DELIVER".uppercase() to { call ->
        val product = call.backend.table(DIGITAL)[call.body.text("productId")]
        if (product == null) fail(404, "unknown product ${call.body.text("productId")}")
        else ok(call.backend.create(DELIVERIES, JsonObject(call.body + mapOf(
            "status" to JsonPrimitive("DELIVERED"), "downloadCount" to JsonPrimitive(0), "maxDownloads" to (product["maxDownloads"] ?: JsonPrimitive(0)),
        ))))
    },
    "$DIGITAL/RETRIEVEDELIVERY".uppercase() to { call -> call.backend.generic(StubCall(call.backend, DELIVERIES, "retrieve", call.body)) },
    "$DIGITAL/RETRIEVEALLDELIVERIES".uppercase() to { call -> ok(JsonArray(call.backend.find(DELIVERIES, call.body))) },
    // A download counts while the delivery has downloads left (a limit of zero: no limit).
    "$DIGITAL/RECORDDOWNLOAD".uppercase() to { call ->
        val id = call.body.text("deliveryId")
        val delivery = call.backend.table(DELIVERIES)[id]
        val count = delivery?.number("downloadCount") ?: 0.0
        val max = delivery?.number("maxDownloads") ?: 0.0
        when {
            delivery == null -> fail(404, "unknown delivery $id")
            max > 0 && count >= max -> fail(409, "delivery $id has no downloads left")
            else -> ok(call.backend.merge(DELIVERIES, id, JsonObject(mapOf("downloadCount" to JsonPrimitive(count.toInt() + 1)))))
        }
    },
    "VALUATION" to { call ->
        val all = products(call)
        report(buildJsonObject {
            put("businessId", call.body.text("businessId"))
            put("totalValue", all.sumOf { it.number("quantity") * it.number("costPrice") })
            put("totalUnits", all.sumOf { it.number("quantity") }.toLong())
            put("productCount", all.size)
        })
    },
    "TURNOVER" to { call -> turnover(call, { it.text("id") }, { it.text("name") }) },
    "CATEGORY-PERFORMANCE" to { call -> turnover(call, { it.text("categoryId") }, { it.text("categoryId") }) },
    // Variants made in one call: each is stored as its own record of the resource.
    "BULK_CREATE_VARIANT" to { call ->
        val variants = (call.body["variants"] as? JsonArray).orEmpty().map { it.jsonObject }
        ok(JsonArray(variants.map { call.backend.create(call.resource, it) }))
    },
    // Purchase orders: DRAFT -> SENT -> RECEIVED; a draft or sent order can be cancelled.
    "$PURCHASE_ORDERS/SEND".uppercase() to { call -> transition(call, setOf("DRAFT"), "SENT") },
    "$PURCHASE_ORDERS/RECEIVE".uppercase() to { call -> transition(call, setOf("SENT"), "RECEIVED") },
    "$PURCHASE_ORDERS/CANCEL".uppercase() to { call -> transition(call, setOf("DRAFT", "SENT"), "CANCELLED") },
    "PROFIT-MARGIN" to { call ->
        val all = products(call)
        val revenue = all.sumOf { it.number("soldQuantity") * it.number("price") }
        val cost = all.sumOf { it.number("soldQuantity") * it.number("costPrice") }
        report(buildJsonObject {
            put("businessId", call.body.text("businessId"))
            put("revenue", revenue); put("cost", cost); put("grossProfit", revenue - cost)
            put("marginPercent", if (revenue > 0) (revenue - cost) / revenue * 100 else 0.0)
        })
    },
)
