// Part of the backend stand-in (stubs/): the promotion and pricing ops whose callers read another
// shape than the generic handling gives. Every answer comes from the stored records.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubBackend
import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import kotlinx.serialization.json.JsonArray

val groupIRules: Map<String, (StubCall) -> StubReply> = mapOf(
    // Offer banners are read as a list, also when the request names one banner by its id.
    "STORE/OFFER_BANNER/RETRIEVE_OFFER_BANNER" to { call -> StubBackend.ok(JsonArray(call.backend.find(call.resource, call.body))) },
)
