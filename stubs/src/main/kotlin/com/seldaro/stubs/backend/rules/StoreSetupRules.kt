// Part of the backend stand-in (the backend is not in the repo): the store-setup ops
// whose answer has another shape than the generic handling gives. Every rule works on the stored
// records.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import com.seldaro.stubs.backend.StubBackend
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The generic answer to [call], its payload put under [key] of an object. */
private fun wrapped(call: StubCall, key: String): StubReply {
    val reply = call.backend.generic(call)
    return if (reply.status != "SUCCESS") reply
    else StubReply(reply.httpStatus, reply.status, reply.message, JsonObject(mapOf(key to reply.payload!!)))
}

/** The follows whose [field] is the request's [field]. */
private fun follows(call: StubCall, field: String, value: String? = call.body[field]?.let { (it as? JsonPrimitive)?.content }) =
    call.backend.table(call.resource).values.filter { (it[field] as? JsonPrimitive)?.content == value }

/** The follows of the request's follower and feature object. */
private fun sameFollow(call: StubCall) =
    follows(call, "followerId").filter { it["featureObjectId"] == call.body["featureObjectId"] }

/** Changes the items of the wishlist the request names with [change]; answers it as `wishlist`. */
private fun changeItems(call: StubCall, change: (List<JsonObject>) -> List<JsonObject>): StubReply {
    val id = (call.body["wishlistId"] as? JsonPrimitive)?.content ?: return StubBackend.fail(400, "no wishlistId")
    val wishlist = call.backend.table(call.resource)[id] ?: return StubBackend.fail(404, "unknown wishlist $id")
    val items = change((wishlist["items"] as? JsonArray).orEmpty().map { it as JsonObject })
    val changed = call.backend.merge(call.resource, id, JsonObject(mapOf("items" to JsonArray(items))))
    return StubBackend.ok(JsonObject(mapOf("wishlist" to changed!!)))
}

/** The generic answer to [call], sent bare: these networks decode the record or list itself. */
private fun bare(call: StubCall): StubReply =
    call.backend.generic(call).let { StubReply(it.httpStatus, it.status, it.message, it.payload, raw = it.status == "SUCCESS") }

/** Every op of the store hours, holiday and special-hours resources, answered bare. */
private val storeHoursRules: Map<String, (StubCall) -> StubReply> =
    listOf("store/hours", "store/holiday", "store/special-hours").flatMap { resource ->
        listOf("CREATE", "UPDATE", "DELETE", "RETRIEVE").map { op -> "${resource.uppercase()}/$op" to ::bare }
    }.toMap() + mapOf<String, (StubCall) -> StubReply>(
        // A store has one hours record: retrieve answers the first that matches, or not found.
        "STORE/HOURS/RETRIEVE" to { call ->
            call.backend.find(call.resource, call.body).firstOrNull()
                ?.let { StubReply(200, "SUCCESS", "OK", it, raw = true) } ?: StubBackend.fail(404, "no store hours")
        },
    )

/** The records of the storefront's [table] (stores, products, categories) that [keep] holds to. */
private fun storefront(call: StubCall, table: String, keep: (JsonObject) -> Boolean = { true }) =
    call.backend.table("public/storefront/$table").values.filter(keep)

private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.content.orEmpty()

/** One storefront record by the id in the path (the op); `create` stores one, for the input. */
private fun storefrontDetail(call: StubCall): StubReply =
    if (call.op == "create") call.backend.generic(call)
    else call.backend.table(call.resource)[call.op]?.let { StubBackend.ok(it) } ?: StubBackend.fail(404, "unknown id ${call.op}")

/** The public storefront's GET routes: pages and envelopes built from the stored records. */
private val storefrontRules: Map<String, (StubCall) -> StubReply> = mapOf(
    "PUBLIC/STOREFRONT/STORES" to { call -> StubBackend.ok(JsonArray(storefront(call, "stores"))) },
    "PUBLIC/STOREFRONT/STORES/*" to ::storefrontDetail,
    "PUBLIC/STOREFRONT/PRODUCTS/*" to ::storefrontDetail,
    // `stores/<id>/products`: the op is fixed, the resource holds the store id.
    "PRODUCTS" to { call ->
        if (!call.resource.startsWith("public/storefront/stores/")) call.backend.generic(call)
        else StubBackend.ok(JsonArray(storefront(call, "products") { it.text("storeId") == call.resource.substringAfterLast('/') }))
    },
    "PUBLIC/STOREFRONT/CATEGORIES" to { call ->
        StubBackend.ok(JsonArray(storefront(call, "categories") { it.text("businessId") == call.body.text("businessId") }))
    },
    "PUBLIC/STOREFRONT/SEARCH" to { call ->
        val q = call.body.text("q").lowercase()
        StubBackend.ok(JsonArray(storefront(call, "products") { "${it.text("name")} ${it.text("description")}".lowercase().contains(q) }))
    },
    "PUBLIC/STOREFRONT/FEATURED" to { call ->
        val featured = { record: JsonObject -> record.text("featured") == "true" }
        StubBackend.ok(JsonObject(mapOf(
            "featuredStores" to JsonArray(storefront(call, "stores", featured)),
            "featuredProducts" to JsonArray(storefront(call, "products", featured)),
            "categories" to JsonArray(storefront(call, "categories")),
        )))
    },
)

/** The address service answers the status "Success" where it worked. */
private fun addressReply(call: StubCall): StubReply =
    call.backend.generic(call).let { if (it.status == "SUCCESS") StubReply(it.httpStatus, "Success", it.message, it.payload) else it }

private val addressRules: Map<String, (StubCall) -> StubReply> =
    listOf("CREATE", "UPDATE", "RETRIEVE").associate { op -> "ADDRESS/$op" to ::addressReply } + mapOf(
        // A delete names the address by addressId.
        "ADDRESS/DELETE" to { call ->
            addressReply(StubCall(call.backend, call.resource, call.op, JsonObject(call.body + ("id" to call.body["addressId"]!!))))
        },
        // The stored zip codes (`address/pincode`) that begin with the typed digits, in the country asked for.
        "ADDRESS/FIND_PIN_CODE" to { call ->
            val country = call.body.text("countryCode")
            StubBackend.ok(JsonArray(call.backend.table("address/pincode").values.filter {
                it.text("zipCode").startsWith(call.body.text("zipCode")) && (country.isEmpty() || it.text("countryCode") == country)
            }))
        },
    )

val storeSetupRules: Map<String, (StubCall) -> StubReply> = mapOf<String, (StubCall) -> StubReply>(
    "FAVORITE/CREATE" to { call -> wrapped(call, "favorite") },
    "FAVORITE/RETRIEVE" to { call -> wrapped(call, "favorites") },
    // A follower follows an object once; unfollow drops the pair, stats and is-following count them.
    "FOLLOW/FOLLOW" to { call -> StubBackend.ok(sameFollow(call).firstOrNull() ?: call.backend.create(call.resource, call.body)) },
    "FOLLOW/UNFOLLOW" to { call ->
        val found = sameFollow(call)
        found.forEach { call.backend.table(call.resource).remove((it["id"] as JsonPrimitive).content) }
        if (found.isEmpty()) StubBackend.fail(404, "not following") else StubBackend.ok(null)
    },
    "FOLLOW/GET_STATS" to { call ->
        val id = (call.body["featureObjectId"] as? JsonPrimitive)?.content
        StubBackend.ok(buildJsonObject {
            put("followerCount", follows(call, "featureObjectId", id).size)
            put("followingCount", follows(call, "followerId", id).size)
        })
    },
    "FOLLOW/IS_FOLLOWING" to { call -> StubBackend.ok(JsonPrimitive(sameFollow(call).isNotEmpty())) },
    "WISHLIST/CREATE" to { call -> wrapped(call, "wishlist") },
    "WISHLIST/RETRIEVE" to { call -> wrapped(call, "wishlists") },
    "WISHLIST/UPDATE" to { call -> wrapped(call, "wishlist") },
    // An item is kept once per product: adding it again replaces it.
    "WISHLIST/ADD_ITEM" to { call ->
        val item = JsonObject(call.body - "wishlistId" - "userId")
        changeItems(call) { items -> items.filter { it["productId"] != item["productId"] } + item }
    },
    "WISHLIST/REMOVE_ITEM" to { call -> changeItems(call) { items -> items.filter { it["productId"] != call.body["productId"] } } },
) + storeHoursRules + storefrontRules + addressRules
