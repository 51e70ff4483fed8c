// Part of the backend stand-in: the store-operations ops (group L2) that need an answer of another
// shape than the generic handling gives. Each rule works on the stored records.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubBackend
import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

private const val FEATURE_FLAG = "feature-flag"
private const val EMAIL_LOG = "email/log"
private const val CAMPAIGN = "email-marketing/campaign"
private const val SUBSCRIBER = "email-marketing/subscriber"
const val WHATSAPP_CONFIG = "whatsapp/config"

private fun text(obj: JsonObject?, key: String) = (obj?.get(key) as? JsonPrimitive)?.content.orEmpty()

private fun filter(vararg pairs: Pair<String, String>) = JsonObject(pairs.associate { (k, v) -> k to JsonPrimitive(v) })

/** A stored flag is on for a listed user, else for the users whose bucket (0..99) is under its rollout. */
private val evaluateFlag: (StubCall) -> StubReply = { call ->
    val key = text(call.body, "key")
    val userId = text(call.body, "userId")
    val flag = call.backend.find(FEATURE_FLAG, filter("businessId" to text(call.body, "businessId"), "key" to key))
        .firstOrNull { text(it, "key") == key }
    if (flag == null) StubBackend.fail(404, "unknown flag $key")
    else {
        val targeted = (flag["targetUsers"] as? JsonArray).orEmpty().any { (it as? JsonPrimitive)?.content == userId }
        val rollout = (flag["rolloutPercentage"] as? JsonPrimitive)?.doubleOrNull ?: 0.0
        val on = (flag["isEnabled"] as? JsonPrimitive)?.booleanOrNull == true &&
            (targeted || Math.floorMod(userId.hashCode(), 100) < rollout.toInt())
        StubBackend.ok(JsonObject(mapOf("key" to JsonPrimitive(key), "userId" to JsonPrimitive(userId), "enabled" to JsonPrimitive(on))))
    }
}

/** A sent or cancelled campaign is final; otherwise the campaign takes [status] (and [counts]). */
private fun moveCampaign(call: StubCall, status: String, counts: (JsonObject) -> Map<String, JsonPrimitive> = { emptyMap() }): StubReply {
    val id = call.backend.idIn(CAMPAIGN, call.body) ?: return StubBackend.fail(400, "no id")
    val campaign = call.backend.table(CAMPAIGN)[id] ?: return StubBackend.fail(404, "unknown campaign $id")
    if (text(campaign, "status") in setOf("SENT", "CANCELLED")) return StubBackend.fail(409, "campaign $id is ${text(campaign, "status")}")
    return StubBackend.ok(call.backend.merge(CAMPAIGN, id, JsonObject(counts(campaign) + ("status" to JsonPrimitive(status)))))
}

val groupL2Rules: Map<String, (StubCall) -> StubReply> = mapOf(
    "$FEATURE_FLAG/EVALUATE_FEATURE_FLAG".uppercase() to evaluateFlag,
    // A sent email is kept in the log of its business.
    "EMAIL/SEND" to { call -> StubBackend.ok(call.backend.create(EMAIL_LOG, call.body)) },
    // Sending goes to every subscriber of the campaign's business.
    "$CAMPAIGN/SEND".uppercase() to { call ->
        moveCampaign(call, "SENT") { campaign ->
            val subscribers = call.backend.find(SUBSCRIBER, filter("businessId" to text(campaign, "businessId")))
            mapOf("sentCount" to JsonPrimitive(subscribers.size))
        }
    },
    "$CAMPAIGN/CANCEL".uppercase() to { call -> moveCampaign(call, "CANCELLED") },
    // A business has one WhatsApp config, named by its businessId.
    "WHATSAPP/DELETE_CONFIG" to { call ->
        val businessId = text(call.body, "businessId")
        call.backend.table(WHATSAPP_CONFIG).entries.firstOrNull { text(it.value, "businessId") == businessId }
            ?.let { StubBackend.ok(call.backend.table(WHATSAPP_CONFIG).remove(it.key)) }
            ?: StubBackend.fail(404, "no WhatsApp config for $businessId")
    },
)
