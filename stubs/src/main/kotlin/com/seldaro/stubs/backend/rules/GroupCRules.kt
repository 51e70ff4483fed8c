// Part of the backend stand-in: the warehousing ops (group C) whose answer has another shape than
// the generic handling gives. Each rule works on the stored records.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubBackend.Companion.ok
import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import kotlinx.serialization.json.JsonArray

/** The generic handling of [call], answered as the bare record or list instead of the envelope. */
private fun bare(call: StubCall): StubReply =
    call.backend.generic(call).let { StubReply(it.httpStatus, it.status, it.message, it.payload, bare = true) }

val groupCRules: Map<String, (StubCall) -> StubReply> = mapOf(
    // Stock health and velocity reports: the resource's stored records, filtered by the request.
    "REPORT" to { call -> ok(JsonArray(call.backend.find(call.resource, call.body))) },
    // Inventory batches and stock audits: their networks decode the record (or list) itself.
    "inventory/batch:CREATE" to ::bare,
    "inventory/batch:UPDATE" to ::bare,
    "inventory/batch:DELETE" to ::bare,
    "inventory/batch:RETRIEVE" to ::bare,
    "inventory/audit:CREATE" to ::bare,
    "inventory/audit:UPDATE" to ::bare,
    "inventory/audit:DELETE" to ::bare,
    "inventory/audit:RETRIEVE" to ::bare,
)
