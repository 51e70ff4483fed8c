// Part of the backend stand-in (the backend is not in the repo): the store-setup ops (group K)
// whose answer has another shape than the generic handling gives. Every rule works on the stored
// records.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import kotlinx.serialization.json.JsonObject

/** The generic answer to [call], its payload put under [key] of an object. */
private fun wrapped(call: StubCall, key: String): StubReply {
    val reply = call.backend.generic(call)
    return if (reply.status != "SUCCESS") reply
    else StubReply(reply.httpStatus, reply.status, reply.message, JsonObject(mapOf(key to reply.payload!!)))
}

val groupKRules: Map<String, (StubCall) -> StubReply> = mapOf(
    "favorite:CREATE" to { call -> wrapped(call, "favorite") },
    "favorite:RETRIEVE" to { call -> wrapped(call, "favorites") },
)
