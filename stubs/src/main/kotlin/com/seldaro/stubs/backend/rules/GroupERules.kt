// Part of the backend stand-in: the orders-and-checkout ops (group E) that need an answer of
// another shape than the generic handling gives. Each rule works on the stored records.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubBackend
import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private const val DELIVERY_TRACKING = "delivery-tracking"

val groupERules: Map<String, (StubCall) -> StubReply> = mapOf(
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
)
