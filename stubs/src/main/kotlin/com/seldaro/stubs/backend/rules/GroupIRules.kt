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

/** Recommendation configs are kept apart from the recommendations, under `recommendation/config`. */
private fun config(op: String): (StubCall) -> StubReply = { call ->
    call.backend.handle(StubCall(call.backend, call.resource + "/config", op, call.body))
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
    "RECOMMENDATION/CREATE_CONFIG" to config("CREATE"),
    "RECOMMENDATION/UPDATE_CONFIG" to config("UPDATE"),
    "RECOMMENDATION/RETRIEVE_CONFIG" to config("LIST"),
    "RECOMMENDATION/GET_TRENDING" to ::trending,
)
