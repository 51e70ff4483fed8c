// Part of the backend stand-in: the orders-and-checkout ops that need an answer of
// another shape than the generic handling gives. Each rule works on the stored records.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubBackend
import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private const val DELIVERY_TRACKING = "delivery-tracking"

val orderAndCheckoutRules: Map<String, (StubCall) -> StubReply> = mapOf(
    // One tracking record of the order.
    "TRACK_BY_ORDER" to { call ->
        call.backend.find(DELIVERY_TRACKING, call.body).firstOrNull()?.let { StubBackend.ok(it) }
            ?: StubBackend.fail(404, "no tracking for the order")
    },
    // The public lookup by tracking number (GET, `tracking_number` in the query).
    "TRACK" to { call ->
        val number = (call.body["tracking_number"] as? JsonPrimitive)?.content.orEmpty()
        call.backend.find(DELIVERY_TRACKING, JsonObject(mapOf("trackingNumber" to JsonPrimitive(number))))
            .firstOrNull { (it["trackingNumber"] as? JsonPrimitive)?.content == number }
            ?.let { StubBackend.ok(it) } ?: StubBackend.fail(404, "unknown tracking number $number")
    },
    "CREATE_ORDER" to ::createOrder,
    "RETRIEVE_ORDER" to ::retrieveOrders,
)

/** A created order is PLACED unless the request says otherwise. */
private fun createOrder(call: StubCall): StubReply {
    val placed = if (call.body.containsKey("status")) call.body else JsonObject(call.body + ("status" to JsonPrimitive("PLACED")))
    return StubBackend.ok(call.backend.create(call.resource, placed))
}

/** The matching orders; a request with a page number and size gets that page (from 1). */
private fun retrieveOrders(call: StubCall): StubReply {
    fun number(key: String) = (call.body[key] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
    val filter = JsonObject(call.body - "pageNumber" - "pageSize")
    val found = call.backend.find(call.resource, filter)
    val (page, size) = number("pageNumber") to number("pageSize")
    return StubBackend.ok(JsonArray(if (page > 0 && size > 0) found.drop((page - 1) * size).take(size) else found))
}
