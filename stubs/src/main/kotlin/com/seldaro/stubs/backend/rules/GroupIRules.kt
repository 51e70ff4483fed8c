// Part of the backend stand-in (stubs/): the promotion and pricing ops whose callers read another
// shape than the generic handling gives. Every answer comes from the stored records.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubBackend
import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

private fun JsonObject.number(key: String) = (this[key] as? JsonPrimitive)?.doubleOrNull

/** The average `rating` and the count of the stored records that match the request (a product's, say). */
private fun summary(countKey: String): (StubCall) -> StubReply = { call ->
    val ratings = call.backend.find(call.resource, call.body).mapNotNull { it.number("rating") }
    StubBackend.ok(buildJsonObject {
        put("productId", (call.body["productId"] as? JsonPrimitive)?.content ?: "")
        put("averageRating", if (ratings.isEmpty()) 0.0 else ratings.average())
        put(countKey, ratings.size)
    })
}

/**
 * Records of a second kind that a resource's ops keep (recommendation configs, campaign segments,
 * referral programs): handled generically under `<resource>/<sub>`, apart from the first kind.
 */
private fun under(sub: String, op: String): (StubCall) -> StubReply = { call ->
    call.backend.handle(StubCall(call.backend, "${call.resource}/$sub", op, call.body))
}

/** Sets [status] (and what else the request carries) on the stored record the request names. */
private fun moveTo(status: String): (StubCall) -> StubReply = { call ->
    val id = call.backend.idIn(call.resource, call.body)
    val changed = id?.let { call.backend.merge(call.resource, it, JsonObject(call.body + ("status" to JsonPrimitive(status)))) }
    changed?.let { StubBackend.ok(it) } ?: StubBackend.fail(404, "unknown id $id")
}

/** The business's referral that holds the code takes the referee and is accepted. */
private fun applyReferralCode(call: StubCall): StubReply {
    val code = (call.body["code"] as? JsonPrimitive)?.content.orEmpty()
    val referral = call.backend.find(call.resource, JsonObject(call.body - "refereeId")).firstOrNull()
    if (code.isEmpty() || referral == null) return StubBackend.fail(404, "unknown code $code")
    val accepted = JsonObject(mapOf("id" to referral["id"]!!, "refereeId" to (call.body["refereeId"] ?: JsonPrimitive(""))))
    return moveTo("ACCEPTED")(StubCall(call.backend, call.resource, call.op, accepted))
}

/** The business's stored recommendations, highest score first, at most `limit` of them. */
private fun trending(call: StubCall): StubReply {
    val limit = call.body.number("limit")?.toInt() ?: Int.MAX_VALUE
    val found = call.backend.find(call.resource, JsonObject(call.body - "limit"))
    return StubBackend.ok(JsonArray(found.sortedByDescending { it.number("score") ?: 0.0 }.take(limit)))
}

val groupIRules: Map<String, (StubCall) -> StubReply> = mapOf(
    // Offer banners are read as a list, also when the request names one banner by its id.
    "STORE/OFFER_BANNER/RETRIEVE_OFFER_BANNER" to { call -> StubBackend.ok(JsonArray(call.backend.find(call.resource, call.body))) },
    "RATING/GET_RATING_SUMMARY" to summary("totalRatings"),
    "REVIEW/GET_REVIEW_SUMMARY" to summary("totalReviews"),
    "RECOMMENDATION/CREATE_CONFIG" to under("config", "CREATE"),
    "RECOMMENDATION/UPDATE_CONFIG" to under("config", "UPDATE"),
    "RECOMMENDATION/RETRIEVE_CONFIG" to under("config", "LIST"),
    "CAMPAIGN/CREATE_SEGMENT" to under("segment", "CREATE"),
    "CAMPAIGN/RETRIEVE_SEGMENTS" to under("segment", "LIST"),
    "CAMPAIGN/LAUNCH_CAMPAIGN" to moveTo("RUNNING"),
    "REFERRAL/CREATE_REFERRAL_PROGRAM" to under("program", "CREATE"),
    "REFERRAL/UPDATE_REFERRAL_PROGRAM" to under("program", "UPDATE"),
    "REFERRAL/RETRIEVE_REFERRAL_PROGRAM" to under("program", "LIST"),
    "REFERRAL/APPLY_REFERRAL_CODE" to ::applyReferralCode,
    "REFERRAL/COMPLETE_REFERRAL" to moveTo("COMPLETED"),
    "RECOMMENDATION/GET_TRENDING" to ::trending,
)
