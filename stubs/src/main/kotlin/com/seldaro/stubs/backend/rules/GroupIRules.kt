// Part of the backend stand-in (stubs/): the promotion and pricing ops whose callers read another
// shape than the generic handling gives. Every answer comes from the stored records.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubBackend
import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/** The average and count of the stored ratings that match the request (a product's, say). */
private fun ratingSummary(call: StubCall): StubReply {
    val ratings = call.backend.find(call.resource, call.body)
        .mapNotNull { (it["rating"] as? JsonPrimitive)?.doubleOrNull }
    return StubBackend.ok(buildJsonObject {
        put("productId", (call.body["productId"] as? JsonPrimitive)?.content ?: "")
        put("averageRating", if (ratings.isEmpty()) 0.0 else ratings.average())
        put("totalRatings", ratings.size)
    })
}

val groupIRules: Map<String, (StubCall) -> StubReply> = mapOf(
    // Offer banners are read as a list, also when the request names one banner by its id.
    "STORE/OFFER_BANNER/RETRIEVE_OFFER_BANNER" to { call -> StubBackend.ok(JsonArray(call.backend.find(call.resource, call.body))) },
    "RATING/GET_RATING_SUMMARY" to ::ratingSummary,
)
