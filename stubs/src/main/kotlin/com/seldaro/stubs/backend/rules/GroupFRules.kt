// Part of the backend stand-in: the order-extras ops (group F) whose answer has another shape than
// the generic handling gives. Each rule works on the stored records.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubBackend.Companion.fail
import com.seldaro.stubs.backend.StubBackend.Companion.ok
import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Applies the request to the record it names and moves that record to [status]. */
private fun moveTo(status: String): (StubCall) -> StubReply = { call ->
    val id = call.backend.idIn(call.resource, call.body)
    val changes = JsonObject(call.body + ("status" to JsonPrimitive(status)))
    id?.let { call.backend.merge(call.resource, it, changes) }?.let { ok(it) } ?: fail(404, "unknown ${call.resource} $id")
}

val groupFRules: Map<String, (StubCall) -> StubReply> = mapOf(
    // Pre-orders: cancelling and fulfilling move the stored pre-order to its new status. The
    // network joins "/api/v1/preorders" and "/cancel", so the resource is "v1/preorders/".
    "V1/PREORDERS//CANCEL" to moveTo("CANCELLED"),
    "V1/PREORDERS//FULFILL" to moveTo("FULFILLED"),
)
