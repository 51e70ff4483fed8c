// Part of the backend stand-in: the notification ops that need an answer of another
// shape than the generic handling gives. Each rule works on the stored records.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubBackend
import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private const val WEBHOOK = "webhook-subscription"
private const val DELIVERY_LOG = "webhook-subscription/delivery-log"

private const val NOTIFICATION = "notification"
private const val TEMPLATE = "notification/template"
private const val PREFERENCES = "notification/preferences"
private const val CHANNEL = "notification/preferences/channel"

private fun webhooks(list: List<JsonObject>) = JsonObject(mapOf("webhooks" to JsonArray(list)))

private fun text(obj: JsonObject?, key: String) = (obj?.get(key) as? JsonPrimitive)?.content.orEmpty()

/** The content fields of [source] with each `{{name}}` replaced by the value [variables] give it. */
private fun filled(source: JsonObject, variables: JsonObject?): JsonObject =
    JsonObject(listOf("subject", "title", "body", "htmlBody").associateWith { key ->
        JsonPrimitive(variables.orEmpty().entries.fold(text(source, key)) { acc, (name, value) ->
            acc.replace("{{$name}}", (value as? JsonPrimitive)?.content.orEmpty())
        })
    })

/** A user's stored preferences: the request names the user as `userId` or `user_id`. */
private val userPreferences: (StubCall) -> StubReply = { call ->
    val userId = text(call.body, "userId").ifEmpty { text(call.body, "user_id") }
    call.backend.find(PREFERENCES, JsonObject(mapOf("userId" to JsonPrimitive(userId)))).firstOrNull()
        ?.let { StubBackend.ok(it) } ?: StubBackend.fail(404, "no preferences for user $userId")
}

/** Channels are kept apart from the preferences that share their route. */
private fun channel(call: StubCall, change: (String) -> JsonObject?): StubReply {
    val id = call.backend.idIn(CHANNEL, call.body) ?: return StubBackend.fail(400, "no id")
    return change(id)?.let { StubBackend.ok(it) } ?: StubBackend.fail(404, "unknown channel $id")
}

val notificationRules: Map<String, (StubCall) -> StubReply> = mapOf(
    // The webhooks of a business, as `{webhooks: [...]}`.
    "$WEBHOOK/LIST".uppercase() to { call -> StubBackend.ok(webhooks(call.backend.find(WEBHOOK, call.body))) },
    // A subscription is stored and answered the same way, as the one webhook.
    "$WEBHOOK/SUBSCRIBE".uppercase() to { call -> StubBackend.ok(webhooks(listOf(call.backend.create(WEBHOOK, call.body)))) },
    // A notification is stored for its user; a bulk one once for each of its users.
    "SEND_NOTIFICATION" to { call -> StubBackend.ok(call.backend.create(NOTIFICATION, call.body)) },
    "SEND_BUSINESS_NOTIFICATION" to { call ->
        val users = (call.body["users"] as? JsonArray).orEmpty()
        StubBackend.ok(JsonArray(users.map { user ->
            call.backend.create(NOTIFICATION, JsonObject(call.body - "users" + ("user" to user)))
        }))
    },
    // The notifications of a business, whichever user they concern.
    "RETRIEVE_BUSINESS_NOTIFICATION" to { call ->
        StubBackend.ok(JsonArray(call.backend.find(NOTIFICATION, JsonObject(mapOf("business" to (call.body["business"] ?: JsonPrimitive("")))))))
    },
    // Accepting a connection request marks the stored notification ACCEPTED and answers it.
    "ACCEPT_CONNECTION_REQUEST" to { call ->
        val id = text(call.body["notification"] as? JsonObject, "id")
        call.backend.merge(NOTIFICATION, id, JsonObject(mapOf("status" to JsonPrimitive("ACCEPTED"))))
            ?.let { StubBackend.ok(it) } ?: StubBackend.fail(404, "unknown notification $id")
    },
    // A business's templates, as `{templates: [...]}`.
    "$TEMPLATE/RETRIEVE".uppercase() to { call ->
        StubBackend.ok(JsonObject(mapOf("templates" to JsonArray(call.backend.find(TEMPLATE, call.body)))))
    },
    // A stored template's content with the request's variables filled in.
    "$TEMPLATE/RENDER".uppercase() to { call ->
        call.backend.idIn(call.resource, call.body)?.let { call.backend.table(call.resource)[it] }
            ?.let { StubBackend.ok(filled(it, call.body["variables"] as? JsonObject)) }
            ?: StubBackend.fail(404, "unknown template")
    },
    // The request's own content with its variables filled in.
    "$TEMPLATE/PREVIEW".uppercase() to { call -> StubBackend.ok(filled(call.body, call.body["variables"] as? JsonObject)) },
    "GET_PREFERENCES" to userPreferences,
    "RETRIEVE_PREFERENCES" to userPreferences,
    "CREATE_CHANNEL" to { call -> StubBackend.ok(call.backend.create(CHANNEL, call.body)) },
    "UPDATE_CHANNEL" to { call -> channel(call) { call.backend.merge(CHANNEL, it, call.body) } },
    "DELETE_CHANNEL" to { call -> channel(call) { call.backend.table(CHANNEL).remove(it) } },
    "RETRIEVE_CHANNELS" to { call -> StubBackend.ok(JsonArray(call.backend.find(CHANNEL, call.body))) },
    // A test event to a stored webhook: logs one delivery and answers the webhook.
    "$WEBHOOK/TEST".uppercase() to { call ->
        val id = call.backend.idIn(call.resource, call.body)
        val held = id?.let { call.backend.table(call.resource)[it] }
        when {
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
    "$WEBHOOK/DELIVERY_LOGS".uppercase() to { call -> StubBackend.ok(JsonArray(call.backend.find(DELIVERY_LOG, call.body))) },
)
