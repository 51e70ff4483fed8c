// Part of the backend stand-in: the notification ops (group J) that need an answer of another
// shape than the generic handling gives. Each rule works on the stored records; an op of another
// resource gets what the generic handling gives it.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubBackend
import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private const val WEBHOOK = "webhook-subscription"
private const val DELIVERY_LOG = "webhook-subscription/delivery-log"

private fun webhooks(list: List<JsonObject>) = JsonObject(mapOf("webhooks" to JsonArray(list)))

val groupJRules: Map<String, (StubCall) -> StubReply> = mapOf(
    // The webhooks of a business, as `{webhooks: [...]}`.
    "LIST" to { call ->
        val found = call.backend.find(call.resource, call.body)
        StubBackend.ok(if (call.resource == WEBHOOK) webhooks(found) else JsonArray(found))
    },
    // A test event to a stored webhook: logs one delivery and answers the webhook.
    "TEST" to { call ->
        val id = call.backend.idIn(call.resource, call.body)
        val held = id?.let { call.backend.table(call.resource)[it] }
        when {
            call.resource != WEBHOOK -> StubBackend.ok(held?.let { call.backend.merge(call.resource, id, call.body) } ?: call.body)
            held == null -> StubBackend.fail(404, "unknown webhook $id")
            else -> {
                call.backend.create(DELIVERY_LOG, JsonObject(mapOf(
                    "webhookId" to JsonPrimitive(id),
                    "businessId" to (held["businessId"] ?: JsonPrimitive("")),
                    "event" to (call.body["event"] ?: JsonPrimitive("")),
                )))
                StubBackend.ok(webhooks(listOf(held)))
            }
        }
    },
    // The deliveries logged for a business's webhooks (one webhook's when the request names it).
    "DELIVERY_LOGS" to { call -> StubBackend.ok(JsonArray(call.backend.find(DELIVERY_LOG, call.body))) },
)
