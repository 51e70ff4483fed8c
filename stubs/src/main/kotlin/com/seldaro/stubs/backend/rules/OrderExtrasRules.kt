// Part of the backend stand-in: the order-extras ops whose answer has another shape than
// the generic handling gives. Each rule works on the stored records.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubBackend.Companion.fail
import com.seldaro.stubs.backend.StubBackend.Companion.ok
import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/** Applies the request to the record it names and moves that record to [status]. */
private fun moveTo(status: String): (StubCall) -> StubReply = { call ->
    val id = call.backend.idIn(call.resource, call.body)
    val changes = JsonObject(call.body + ("status" to JsonPrimitive(status)))
    id?.let { call.backend.merge(call.resource, it, changes) }?.let { ok(it) } ?: fail(404, "unknown ${call.resource} $id")
}

private const val CART = "marketplace/cart"
private const val ORDERS = "marketplace/orders"

/** [payload] alone, without the envelope: the marketplace network decodes the bare body. */
private fun bare(payload: JsonElement) = StubReply(200, "SUCCESS", "OK", payload, raw = true)

private fun text(record: JsonObject, key: String) = (record[key] as? JsonPrimitive)?.content.orEmpty()

/** The stored cart lines and their total quantity, as the cart's summary. */
private fun cartSummary(call: StubCall): JsonObject {
    val items = call.backend.table(CART).values.toList()
    val count = items.sumOf { it["quantity"]?.jsonPrimitive?.int ?: 0 }
    return JsonObject(mapOf("items" to JsonArray(items), "itemCount" to JsonPrimitive(count)))
}

/** Adds the product to its cart line (one line per product and store), or opens the line. */
private fun addToCart(call: StubCall): StubReply {
    val cart = call.backend.table(CART)
    val quantity = call.body["quantity"]?.jsonPrimitive?.int ?: 1
    val line = cart.values.firstOrNull { text(it, "productId") == text(call.body, "productId") && text(it, "storeId") == text(call.body, "storeId") }
    if (line == null) call.backend.create(CART, call.body)
    else call.backend.merge(CART, text(line, "id"), JsonObject(mapOf("quantity" to JsonPrimitive((line["quantity"]?.jsonPrimitive?.int ?: 0) + quantity))))
    return bare(cartSummary(call))
}

/** Sets the quantity of the product's cart line; a product not in the cart is not found. */
private fun updateCartItem(call: StubCall): StubReply {
    val line = call.backend.table(CART).values.firstOrNull { text(it, "productId") == text(call.body, "productId") }
        ?: return fail(404, "product ${text(call.body, "productId")} is not in the cart")
    call.backend.merge(CART, text(line, "id"), JsonObject(mapOf("quantity" to call.body["quantity"]!!)))
    return bare(cartSummary(call))
}

/** Removes the cart line of the product named by the route's last segment. */
private fun removeFromCart(call: StubCall): StubReply {
    val cart = call.backend.table(CART)
    val line = cart.values.firstOrNull { text(it, "productId") == call.op } ?: return fail(404, "product ${call.op} is not in the cart")
    cart.remove(text(line, "id"))
    return bare(cartSummary(call))
}

/** Turns the cart into an order, PLACED, and empties the cart; an empty cart cannot be checked out. */
private fun checkout(call: StubCall): StubReply {
    val summary = cartSummary(call)
    if (call.backend.table(CART).isEmpty()) return fail(400, "the cart is empty")
    val order = call.backend.create(ORDERS, JsonObject(call.body + summary + ("status" to JsonPrimitive("PLACED"))))
    call.backend.table(CART).clear()
    return bare(order)
}

private const val LABELS = "shipping/carrier/label"
private const val TRACKING = "shipping/carrier/tracking"

/** The generic handling of [call], on the records of [resource] instead of the route's. */
private fun on(resource: String): (StubCall) -> StubReply = { call -> call.backend.generic(StubCall(call.backend, resource, call.op, call.body)) }

/** A new label, CREATED, with a tracking number made from its id when the request has none. */
private fun createLabel(call: StubCall): StubReply {
    val label = call.backend.create(LABELS, JsonObject(call.body + ("status" to JsonPrimitive("CREATED"))))
    val number = text(label, "trackingNumber").ifEmpty { "TRK-${text(label, "id")}" }
    return ok(call.backend.merge(LABELS, text(label, "id"), JsonObject(mapOf("trackingNumber" to JsonPrimitive(number)))))
}

/** The shipment with the request's tracking number. */
private fun trackingOf(call: StubCall): JsonObject? =
    call.backend.table(TRACKING).values.firstOrNull { text(it, "trackingNumber") == text(call.body, "trackingNumber") }

/** Appends the request as an event of its shipment, whose status becomes the event's. */
private fun addTrackingEvent(call: StubCall): StubReply {
    val shipment = trackingOf(call) ?: return fail(404, "unknown tracking number ${text(call.body, "trackingNumber")}")
    val event = JsonObject(call.body.filterKeys { it in setOf("status", "location", "description") })
    val events = JsonArray(((shipment["events"] as? JsonArray) ?: JsonArray(emptyList())) + event)
    return ok(call.backend.merge(TRACKING, text(shipment, "id"), JsonObject(mapOf("events" to events, "status" to call.body["status"]!!))))
}

private const val PLANS = "subscription-plan"
private const val SUBSCRIPTIONS = "subscription"
private const val INVOICES = "subscription-invoice"

/** The generic answer of [call] with its payload put under [key], as the subscription networks read it. */
private fun wrapped(key: String, many: String = key): (StubCall) -> StubReply = { call ->
    val reply = call.backend.generic(call)
    val payload = reply.payload?.let { JsonObject(mapOf((if (it is JsonArray) many else key) to it)) }
    StubReply(reply.httpStatus, reply.status, reply.message, payload)
}

/**
 * Subscribes the user to a stored plan: TRIAL when the plan has trial days, else ACTIVE with its
 * first invoice, for the plan's price, issued.
 */
private fun subscribe(call: StubCall): StubReply {
    val plan = call.backend.table(PLANS)[text(call.body, "planId")] ?: return fail(404, "unknown plan ${text(call.body, "planId")}")
    val trial = (plan["trialDays"]?.jsonPrimitive?.int ?: 0) > 0
    val subscription = call.backend.create(SUBSCRIPTIONS, JsonObject(call.body + ("status" to JsonPrimitive(if (trial) "TRIAL" else "ACTIVE"))))
    if (!trial) call.backend.create(INVOICES, JsonObject(mapOf(
        "subscriptionId" to subscription["id"]!!, "userId" to call.body["userId"]!!, "businessId" to call.body["businessId"]!!,
        "amount" to (plan["price"] ?: JsonPrimitive(0)), "status" to JsonPrimitive("OPEN"),
    )))
    return ok(JsonObject(mapOf("subscription" to subscription)))
}

/** Applies the request to the subscription it names, with [status] (or, when null, the status it had). */
private fun subscriptionTo(status: (JsonObject) -> String?): (StubCall) -> StubReply = { call ->
    val id = text(call.body, "subscriptionId")
    call.backend.table(SUBSCRIPTIONS)[id]?.let { old ->
        val changes = JsonObject(call.body + ("status" to JsonPrimitive(status(call.body) ?: text(old, "status"))))
        ok(JsonObject(mapOf("subscription" to call.backend.merge(SUBSCRIPTIONS, id, changes)!!)))
    } ?: fail(404, "unknown subscription $id")
}

val orderExtrasRules: Map<String, (StubCall) -> StubReply> = mapOf(
    // Pre-orders: cancelling and fulfilling move the stored pre-order to its new status. The
    // network joins "/api/v1/preorders" and "/cancel", so the resource is "v1/preorders/".
    "V1/PREORDERS/CANCEL" to moveTo("CANCELLED"),
    "V1/PREORDERS/FULFILL" to moveTo("FULFILLED"),
    // Marketplace cart and orders: the cart is the stored lines, answered as a summary; checkout
    // makes an order of them. The routes carry the product or order id as their last segment.
    "MARKETPLACE/CART" to { call -> bare(cartSummary(call)) },
    "MARKETPLACE/CART/ADD" to ::addToCart,
    "MARKETPLACE/CART/UPDATE" to ::updateCartItem,
    "MARKETPLACE/CART/REMOVE/*" to ::removeFromCart,
    "MARKETPLACE/CART/CLEAR" to { call -> call.backend.table(CART).clear(); ok(cartSummary(call)) },
    "MARKETPLACE/CHECKOUT" to ::checkout,
    "MARKETPLACE/ORDERS" to { call -> bare(JsonArray(call.backend.table(ORDERS).values.toList())) },
    // Shipping carriers keep their labels and shipments apart from the carriers: a label is
    // created with a tracking number and voided; a shipment is found by its tracking number and
    // collects its events.
    "SHIPPING/CARRIER/CREATE_LABEL" to ::createLabel,
    "SHIPPING/CARRIER/RETRIEVE_LABEL" to on(LABELS),
    "SHIPPING/CARRIER/VOID_LABEL" to { call -> moveTo("VOIDED")(StubCall(call.backend, LABELS, call.op, call.body)) },
    "SHIPPING/CARRIER/CREATE_TRACKING" to { call -> ok(call.backend.create(TRACKING, JsonObject(call.body + ("events" to JsonArray(emptyList()))))) },
    "SHIPPING/CARRIER/RETRIEVE_TRACKING" to { call -> trackingOf(call)?.let(::ok) ?: fail(404, "unknown tracking number ${text(call.body, "trackingNumber")}") },
    "SHIPPING/CARRIER/ADD_TRACKING_EVENT" to ::addTrackingEvent,
    // Subscriptions: plans, subscriptions and invoices answer under payload.plan(s),
    // payload.subscription(s) and payload.invoices. Cancelling at the period's end keeps the
    // status until then; cancelling at once, pausing and resuming change it.
    "SUBSCRIPTION-PLAN/CREATE" to wrapped("plan"),
    "SUBSCRIPTION-PLAN/UPDATE" to wrapped("plan"),
    "SUBSCRIPTION-PLAN/RETRIEVE" to wrapped("plan", "plans"),
    "SUBSCRIPTION/CREATE" to ::subscribe,
    "SUBSCRIPTION/RETRIEVE" to wrapped("subscription", "subscriptions"),
    "SUBSCRIPTION/CANCEL" to subscriptionTo { body -> if (body["cancelAtPeriodEnd"]?.jsonPrimitive?.content == "false") "CANCELLED" else null },
    "SUBSCRIPTION/PAUSE" to subscriptionTo { "PAUSED" },
    "SUBSCRIPTION/RESUME" to subscriptionTo { "ACTIVE" },
    "SUBSCRIPTION-INVOICE/RETRIEVE" to wrapped("invoices"),
    "MARKETPLACE/ORDERS/*" to { call -> call.backend.table(ORDERS)[call.op]?.let(::bare) ?: fail(404, "unknown order ${call.op}") },
)
