// Part of the backend stand-in: the store-operations ops that need an answer of another
// shape than the generic handling gives. Each rule works on the stored records.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubBackend
import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import java.time.Instant
import java.time.ZoneOffset

private const val FEATURE_FLAG = "feature-flag"
private const val EMAIL_LOG = "email/log"
private const val CAMPAIGN = "email-marketing/campaign"
private const val SUBSCRIBER = "email-marketing/subscriber"
const val WHATSAPP_CONFIG = "whatsapp/config"
private const val WHATSAPP_MESSAGE = "whatsapp/message"

private fun text(obj: JsonObject?, key: String) = (obj?.get(key) as? JsonPrimitive)?.content.orEmpty()

private fun filter(vararg pairs: Pair<String, String>) = JsonObject(pairs.associate { (k, v) -> k to JsonPrimitive(v) })

/** The business's template that the request names by `templateName`. */
private fun templateOf(call: StubCall): JsonObject? =
    call.backend.find("whatsapp", filter("businessId" to text(call.body, "businessId")))
        .firstOrNull { text(it, "name") == text(call.body, "templateName") }

/** Stores a message sent to [to]; a [template]'s body with {{1}}, {{2}}... taking the request's parameters. */
private fun sent(call: StubCall, to: String, template: JsonObject?): JsonObject {
    val parameters = (call.body["parameters"] as? JsonArray).orEmpty().map { (it as JsonPrimitive).content }
    val body = template?.let { parameters.foldIndexed(text(it, "body")) { i, b, p -> b.replace("{{${i + 1}}}", p) } } ?: text(call.body, "body")
    return call.backend.create(WHATSAPP_MESSAGE, JsonObject(listOf("businessId", "templateName").associateWith { JsonPrimitive(text(call.body, it)) } +
        mapOf("to" to JsonPrimitive(to), "body" to JsonPrimitive(body), "status" to JsonPrimitive("SENT"))))
}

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
            (targeted || Integer.remainderUnsigned(userId.hashCode(), 100) < rollout.toInt())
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

// Analytics are computed from the stored orders of the business (resource "order"): their
// `total`, `customerId`, `storeId`, `createdAt` (epoch millis) and `items` ({productId, name, quantity}).
private const val ORDER = "order"

private fun number(obj: JsonObject, key: String) = (obj[key] as? JsonPrimitive)?.doubleOrNull ?: 0.0

private fun ordersOf(call: StubCall): List<JsonObject> {
    val business = text(call.body, "businessId")
    val store = text(call.body, "storeId")
    val from = (call.body["startDate"] as? JsonPrimitive)?.longOrNull
    val to = (call.body["endDate"] as? JsonPrimitive)?.longOrNull
    return call.backend.table(ORDER).values.filter { order ->
        val at = (order["createdAt"] as? JsonPrimitive)?.longOrNull ?: 0L
        text(order, "businessId") == business && (store.isEmpty() || text(order, "storeId") == store) &&
            (from == null || at >= from) && (to == null || at <= to)
    }
}

private fun time(order: JsonObject) =
    Instant.ofEpochMilli((order["createdAt"] as? JsonPrimitive)?.longOrNull ?: 0L).atZone(ZoneOffset.UTC)

private fun obj(vararg fields: Pair<String, Any>) = JsonObject(fields.associate { (k, v) ->
    k to when (v) { is Number -> JsonPrimitive(v); else -> JsonPrimitive(v.toString()) }
})

/** Customers with one order are new, with more they are returning. */
private fun customers(orders: List<JsonObject>): JsonObject {
    val counts = orders.groupingBy { text(it, "customerId") }.eachCount()
    return obj("totalCustomers" to counts.size, "newCustomers" to counts.count { it.value == 1 }, "returningCustomers" to counts.count { it.value > 1 })
}

private fun totals(orders: List<JsonObject>, revenueKey: String, countKey: String): List<Pair<String, Any>> {
    val revenue = orders.sumOf { number(it, "total") }
    return listOf(revenueKey to revenue, countKey to orders.size, "averageOrderValue" to if (orders.isEmpty()) 0.0 else revenue / orders.size)
}

private fun series(call: StubCall, value: (List<JsonObject>) -> Pair<String, Any>) = StubBackend.ok(JsonArray(
    ordersOf(call).groupBy { time(it).toLocalDate().toString() }.toSortedMap().map { (date, orders) -> obj("date" to date, value(orders)) }
))

// Support tickets: routes name the ticket in the path (`support/tickets/<id>/<op>`); statuses are
// the server's (NEW, IN_PROGRESS, AWAITING_CUSTOMER, RESOLVED, CLOSED, REOPENED).
private const val TICKETS = "support/tickets"
private const val COMMENTS = "support/comments"

/** Applies [change] to the ticket the path names; a CLOSED ticket only accepts [fromClosed] changes. */
private fun ticket(call: StubCall, fromClosed: Boolean = false, change: (JsonObject) -> Map<String, JsonElement>?): StubReply {
    val id = call.resource.substringAfterLast('/')
    val ticket = call.backend.table(TICKETS)[id] ?: return StubBackend.fail(404, "unknown ticket $id")
    if ((text(ticket, "status") == "CLOSED") != fromClosed) {
        return StubBackend.fail(409, "ticket $id is ${text(ticket, "status")}")
    }
    val changes = change(ticket) ?: return StubBackend.fail(409, "ticket $id is ${text(ticket, "status")}")
    return StubBackend.ok(call.backend.merge(TICKETS, id, JsonObject(changes)))
}

private fun status(value: String) = mapOf("status" to JsonPrimitive(value))

// App builds: a release belongs to a build config; FCM configs are one per business and store.
private const val BUILD_CONFIG = "appbuild/config"
private const val RELEASE = "appbuild/release"
private const val FCM = "appbuild/fcm-config"

/** The releases of the config the request names, newest first, at most `limit`. */
private fun releases(call: StubCall): StubReply {
    val configId = text(call.body, "buildConfigId")
    val limit = (call.body["limit"] as? JsonPrimitive)?.intOrNull ?: Int.MAX_VALUE
    val list = call.backend.table(RELEASE).values.filter { text(it, "buildConfigId") == configId }
        .sortedWith(compareByDescending<JsonObject> { (it["createdAt"] as? JsonPrimitive)?.longOrNull ?: 0L }.thenByDescending { text(it, "id").toLongOrNull() ?: 0L })
    return StubBackend.ok(JsonArray(list.take(limit)))
}

/** A queued or running build can be cancelled; a finished one cannot. */
private val cancelBuild: (StubCall) -> StubReply = { call ->
    val id = text(call.body, "releaseId")
    val release = call.backend.table(RELEASE)[id]
    when {
        release == null -> StubBackend.fail(404, "unknown release $id")
        text(release, "status") in setOf("SUCCEEDED", "FAILED", "CANCELLED") -> StubBackend.fail(409, "release $id is ${text(release, "status")}")
        else -> StubBackend.ok(call.backend.merge(RELEASE, id, JsonObject(status("CANCELLED"))))
    }
}

private fun fcmOf(call: StubCall) = call.backend.table(FCM).entries.firstOrNull {
    text(it.value, "businessId") == text(call.body, "businessId") && text(it.value, "storeId") == text(call.body, "storeId")
}

/** The dashboard reads the bare body. */
private fun raw(payload: JsonObject) = StubReply(200, "SUCCESS", "OK", payload, raw = true)

val storeOperationRules: Map<String, (StubCall) -> StubReply> = mapOf(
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
    "ANALYTICS/REVENUE" to { call -> series(call) { "revenue" to it.sumOf { o -> number(o, "total") } } },
    "ANALYTICS/ORDERS" to { call -> series(call) { "count" to it.size } },
    "ANALYTICS/CUSTOMERS" to { call -> StubBackend.ok(customers(ordersOf(call))) },
    "ANALYTICS/POPULARHOURS" to { call ->
        val hours = ordersOf(call).groupingBy { time(it).hour }.eachCount().entries.sortedWith(compareBy({ -it.value }, { it.key }))
        StubBackend.ok(JsonArray(hours.map { obj("hour" to it.key, "orderCount" to it.value) }))
    },
    // The products sold most, by units, as products whose quantity is the units sold.
    "ANALYTICS/TOPSELLERS" to { call ->
        val limit = (call.body["limit"] as? JsonPrimitive)?.intOrNull ?: 10
        val items = ordersOf(call).flatMap { (it["items"] as? JsonArray).orEmpty() }.filterIsInstance<JsonObject>()
        val sold = items.groupBy { text(it, "productId") }.map { (id, lines) -> Triple(id, text(lines.first(), "name"), lines.sumOf { number(it, "quantity") }.toLong()) }
        StubBackend.ok(JsonArray(sold.sortedByDescending { it.third }.take(limit).map { obj("id" to it.first, "name" to it.second, "quantity" to it.third) }))
    },
    "ANALYTICS/RETRIEVE_ANALYTICS" to { call ->
        val orders = ordersOf(call)
        StubBackend.ok(obj(*(totals(orders, "totalRevenue", "totalOrders") + ("totalCustomers" to customers(orders)["totalCustomers"].toString().toInt())).toTypedArray()))
    },
    "ANALYTICS/DASHBOARD/METRICS" to { call ->
        val orders = ordersOf(call)
        raw(obj(*(totals(orders, "totalRevenue", "totalOrders") + ("totalCustomers" to customers(orders)["totalCustomers"].toString().toInt())).toTypedArray()))
    },
    "ANALYTICS/DASHBOARD/CUSTOMER" to { call -> raw(customers(ordersOf(call))) },
    "ANALYTICS/DASHBOARD/SALES" to { call -> raw(obj(*totals(ordersOf(call), "totalSales", "orderCount").toTypedArray())) },
    "$TICKETS/CREATE".uppercase() to { call -> StubBackend.ok(call.backend.create(TICKETS, JsonObject(call.body + status("NEW")))) },
    // The SDK shows NEW and REOPENED tickets as OPEN and filters by OPEN: it matches both.
    "$TICKETS/LIST".uppercase() to { call ->
        val open = text(call.body, "status") == "OPEN"
        val found = call.backend.find(TICKETS, if (open) JsonObject(call.body - "status") else call.body)
        StubBackend.ok(JsonArray(if (open) found.filter { text(it, "status") in setOf("NEW", "REOPENED") } else found))
    },
    // Only the fields sent non-empty change.
    "$TICKETS/*/UPDATE".uppercase() to { call ->
        ticket(call) { _ -> call.body.filterValues { it is JsonArray || (it as? JsonPrimitive)?.content?.isNotEmpty() == true } }
    },
    // Assigning a new or reopened ticket starts work on it.
    "$TICKETS/*/ASSIGN".uppercase() to { call ->
        ticket(call) { t ->
            mapOf("assignedTo" to JsonPrimitive(text(call.body, "assignedTo"))) +
                (if (text(t, "status") in setOf("NEW", "REOPENED")) status("IN_PROGRESS") else emptyMap())
        }
    },
    "$TICKETS/*/STATUS".uppercase() to { call ->
        ticket(call) { _ -> status(text(call.body, "status")) + mapOf("resolution" to JsonPrimitive(text(call.body, "resolution"))) }
    },
    "$TICKETS/*/CLOSE".uppercase() to { call -> ticket(call) { status("CLOSED") } },
    "$TICKETS/*/REOPEN".uppercase() to { call -> ticket(call, fromClosed = true) { status("REOPENED") } },
    // A comment is kept with its ticket; the answer is the comment beside the status, its body
    // also under `message`.
    "$TICKETS/*/COMMENTS/CREATE".uppercase() to { call ->
        val ticketId = call.resource.removePrefix("$TICKETS/").substringBefore('/')
        if (call.backend.table(TICKETS)[ticketId] == null) StubBackend.fail(404, "unknown ticket $ticketId")
        else {
            val comment = call.backend.create(COMMENTS, JsonObject(call.body + mapOf(
                "ticketId" to JsonPrimitive(ticketId), "createdAt" to JsonPrimitive(Instant.now().toString()),
            )))
            StubReply(200, "SUCCESS", "OK", JsonObject(comment + mapOf("status" to JsonPrimitive("SUCCESS"), "message" to (comment["body"] ?: JsonPrimitive("")))), raw = true)
        }
    },
    "$TICKETS/*/COMMENTS".uppercase() to { call ->
        val ticketId = call.resource.substringAfterLast('/')
        StubBackend.ok(JsonArray(call.backend.table(COMMENTS).values.filter { text(it, "ticketId") == ticketId }))
    },
    "$RELEASE/TRIGGER_BUILD".uppercase() to { call ->
        val configId = text(call.body, "buildConfigId")
        if (call.backend.table(BUILD_CONFIG)[configId] == null) StubBackend.fail(404, "unknown build config $configId")
        else {
            call.backend.create(RELEASE, JsonObject(call.body + status("QUEUED") + ("createdAt" to JsonPrimitive(System.currentTimeMillis()))))
            releases(call)
        }
    },
    "$RELEASE/GET_RELEASES".uppercase() to ::releases,
    "$BUILD_CONFIG/RELEASES".uppercase() to ::releases,
    "$RELEASE/CANCEL_BUILD".uppercase() to cancelBuild,
    "$BUILD_CONFIG/CANCEL".uppercase() to cancelBuild,
    "$FCM/SAVE".uppercase() to { call ->
        val old = fcmOf(call)
        StubBackend.ok(if (old == null) call.backend.create(FCM, call.body) else call.backend.merge(FCM, old.key, call.body))
    },
    "$FCM/RETRIEVE".uppercase() to { call -> fcmOf(call)?.let { StubBackend.ok(it.value) } ?: StubBackend.fail(404, "no FCM config") },
    "$FCM/DELETE".uppercase() to { call ->
        fcmOf(call)?.let { StubBackend.ok(call.backend.table(FCM).remove(it.key)) } ?: StubBackend.fail(404, "no FCM config")
    },
    // Configs and messages are kept apart from the templates (resource `whatsapp`).
    "WHATSAPP/CREATE_CONFIG" to { call -> StubBackend.ok(call.backend.create(WHATSAPP_CONFIG, call.body)) },
    "WHATSAPP/UPDATE_CONFIG" to { call -> call.backend.generic(StubCall(call.backend, WHATSAPP_CONFIG, "update", call.body)) },
    "WHATSAPP/RETRIEVE_CONFIG" to { call ->
        call.backend.find(WHATSAPP_CONFIG, filter("businessId" to text(call.body, "businessId"))).firstOrNull()
            ?.let { StubBackend.ok(it) } ?: StubBackend.fail(404, "no WhatsApp config for ${text(call.body, "businessId")}")
    },
    // Syncing with the provider answers the business's templates as held.
    "WHATSAPP/SYNC_TEMPLATES" to { call ->
        StubBackend.ok(JsonArray(call.backend.find("whatsapp", filter("businessId" to text(call.body, "businessId")))))
    },
    "WHATSAPP/SEND_MESSAGE" to { call -> StubBackend.ok(sent(call, text(call.body, "to"), null)) },
    "WHATSAPP/SEND_TEMPLATE_MESSAGE" to { call ->
        templateOf(call)?.let { StubBackend.ok(sent(call, text(call.body, "to"), it)) } ?: StubBackend.fail(404, "unknown template")
    },
    "WHATSAPP/SEND_BULK_TEMPLATE_MESSAGE" to { call ->
        templateOf(call)?.let { template ->
            StubBackend.ok(JsonArray((call.body["to"] as? JsonArray).orEmpty().map { sent(call, (it as JsonPrimitive).content, template) }))
        } ?: StubBackend.fail(404, "unknown template")
    },
    "WHATSAPP/RETRIEVE_MESSAGES" to { call -> StubBackend.ok(JsonArray(call.backend.find(WHATSAPP_MESSAGE, call.body))) },
    // A business has one WhatsApp config, named by its businessId.
    "WHATSAPP/DELETE_CONFIG" to { call ->
        val businessId = text(call.body, "businessId")
        call.backend.table(WHATSAPP_CONFIG).entries.firstOrNull { text(it.value, "businessId") == businessId }
            ?.let { StubBackend.ok(call.backend.table(WHATSAPP_CONFIG).remove(it.key)) }
            ?: StubBackend.fail(404, "no WhatsApp config for $businessId")
    },
)
