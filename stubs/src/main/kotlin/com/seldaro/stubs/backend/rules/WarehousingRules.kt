// Part of the backend stand-in: the warehousing ops whose answer has another shape than
// the generic handling gives. Each rule works on the stored records.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubBackend.Companion.fail
import com.seldaro.stubs.backend.StubBackend.Companion.ok
import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The generic handling of [call], answered as the bare record or list instead of the envelope. */
private fun bare(call: StubCall): StubReply =
    call.backend.generic(call).let { StubReply(it.httpStatus, it.status, it.message, it.payload, raw = it.httpStatus in 200..299) }

/** A report: the resource's stored records, filtered by the request. */
private fun report(call: StubCall): StubReply = ok(JsonArray(call.backend.find(call.resource, call.body)))

/** Applies the request to the transfer order it names and moves the order to [status]. */
private fun transferTo(status: String): (StubCall) -> StubReply = { call ->
    val id = call.backend.idIn(call.resource, call.body)
    val changes = JsonObject(call.body + ("status" to JsonPrimitive(status)))
    id?.let { call.backend.merge(call.resource, it, changes) }?.let { ok(it) } ?: fail(404, "unknown transfer order $id")
}

val warehousingRules: Map<String, (StubCall) -> StubReply> = mapOf(
    // Stock health and velocity reports: the resource's stored records, filtered by the request.
    "INVENTORY/HEALTH/REPORT" to ::report,
    "INVENTORY/VELOCITY/REPORT" to ::report,
    // Inventory batches and stock audits: their networks decode the record (or list) itself.
    "INVENTORY/BATCH/CREATE" to ::bare,
    "INVENTORY/BATCH/UPDATE" to ::bare,
    "INVENTORY/BATCH/DELETE" to ::bare,
    "INVENTORY/BATCH/RETRIEVE" to ::bare,
    "INVENTORY/AUDIT/CREATE" to ::bare,
    "INVENTORY/AUDIT/UPDATE" to ::bare,
    "INVENTORY/AUDIT/DELETE" to ::bare,
    "INVENTORY/AUDIT/RETRIEVE" to ::bare,
    // Transfer orders: shipping, receiving and cancelling move the stored order to its new status.
    "WAREHOUSE/TRANSFER-ORDER/SHIP" to transferTo("SHIPPED"),
    "WAREHOUSE/TRANSFER-ORDER/RECEIVE" to transferTo("RECEIVED"),
    "WAREHOUSE/TRANSFER-ORDER/CANCEL" to transferTo("CANCELLED"),
)
