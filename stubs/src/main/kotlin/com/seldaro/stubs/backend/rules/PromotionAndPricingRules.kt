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

/**
 * The pricing networks read the record (or list) alone, without the envelope: the generic handling
 * on records kept under [store], answered bare; with [one], the first record a retrieve finds.
 */
private fun bare(store: String, one: Boolean = false): (StubCall) -> StubReply = { call ->
    val reply = call.backend.handle(StubCall(call.backend, store, call.op, call.body))
    val payload = reply.payload.let { if (one && it is JsonArray) it.firstOrNull() else it }
    if (payload == null) StubReply(404, "FAILURE", "not found", null, raw = true)
    else StubReply(reply.httpStatus, reply.status, reply.message, payload, raw = true)
}

/**
 * A product's price from the stored pricing records: the lowest of the base price, the tier for
 * the largest minimum quantity reached and the active schedules' prices, less the customer
 * group's discount percent on the total.
 */
private fun calculatePrice(call: StubCall): StubReply {
    val backend = call.backend
    val product = JsonObject(mapOf("productId" to (call.body["productId"] ?: JsonPrimitive(""))))
    val quantity = call.body.number("quantity")?.toInt() ?: 1
    val tier = backend.find("pricing/tiers", product).filter { (it.number("minQuantity") ?: 0.0) <= quantity }
        .maxByOrNull { it.number("minQuantity") ?: 0.0 }?.number("price")
    val scheduled = backend.find("pricing/schedules", product)
        .filter { (it["isActive"] as? JsonPrimitive)?.content == "true" }.mapNotNull { it.number("price") }
    val unit = (listOfNotNull(call.body.number("basePrice"), tier) + scheduled).minOrNull() ?: 0.0
    val groupId = (call.body["customerGroupId"] as? JsonPrimitive)?.content.orEmpty()
    val percent = backend.table("pricing/customer-groups")[groupId]?.number("discountPercent") ?: 0.0
    val discount = unit * quantity * percent / 100
    return StubReply(200, "SUCCESS", "OK", buildJsonObject {
        put("productId", product["productId"]!!)
        put("quantity", quantity)
        put("unitPrice", unit)
        put("discount", discount)
        put("totalPrice", unit * quantity - discount)
    }, raw = true)
}

val promotionAndPricingRules: Map<String, (StubCall) -> StubReply> = mapOf(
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
    "PRICING/TIER/*" to bare("pricing/tiers"),
    "PRICING/SCHEDULE/RETRIEVE" to bare("pricing/schedules", one = true),
    "PRICING/SCHEDULE/*" to bare("pricing/schedules"),
    "PRICING/CUSTOMER-GROUP/*" to bare("pricing/customer-groups"),
    "PRICING/CALCULATE" to ::calculatePrice,
)
