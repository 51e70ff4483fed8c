// Part of the backend stand-in: the warehousing ops (group C) whose answer has another shape than
// the generic handling gives. Each rule works on the stored records.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubBackend.Companion.ok
import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import kotlinx.serialization.json.JsonArray

val groupCRules: Map<String, (StubCall) -> StubReply> = mapOf(
    // Stock health and velocity reports: the resource's stored records, filtered by the request.
    "REPORT" to { call -> ok(JsonArray(call.backend.find(call.resource, call.body))) },
)
