// Part of the backend stand-in (not the real backend): the money ops (loyalty, gift
// cards, wallets, transactions, tax, currency) that need another answer than the generic handling,
// keyed `<resource>/<OP>`. Every rule works on the stored records.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubBackend.Companion.fail
import com.seldaro.stubs.backend.StubBackend.Companion.ok
import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.content?.takeIf { it.isNotEmpty() && it != "null" }
private fun JsonObject.number(key: String) = (this[key] as? JsonPrimitive)?.doubleOrNull ?: 0.0
private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull ?: 0
private fun JsonObject.with(vararg pairs: Pair<String, Any?>) =
    JsonObject(this + pairs.associate { (k, v) -> k to (if (v is Number) JsonPrimitive(v) else JsonPrimitive(v?.toString())) })

/** The record of [resource] named by [key] in the body (or the first that matches the body). */
private fun StubCall.record(resource: String, key: String): JsonObject? =
    body.text(key)?.let { backend.table(resource)[it] }

// ---- loyalty: programs, accounts and their point movements ----

private fun loyaltyMove(call: StubCall, sign: Int): StubReply {
    val account = call.record("loyalty/accounts", "accountId") ?: return fail(404, "unknown account")
    val points = call.body.int("points")
    if (points <= 0) return fail(400, "points must be positive")
    val balance = account.int("points") + sign * points
    if (balance < 0) return fail(400, "insufficient points")
    val lifetime = account.int("lifetimePoints") + if (sign > 0) points else 0
    call.backend.table("loyalty/accounts")[account.text("id")!!] = account.with("points" to balance, "lifetimePoints" to lifetime)
    val type = if (sign > 0) "EARN" else "REDEEM"
    return ok(call.backend.create("loyalty/transactions", call.body.with("type" to type, "customerId" to account.text("customerId"))))
}

// ---- gift cards: balance checks and redemptions against the stored card ----

private fun giftCardBalance(card: JsonObject) =
    if (card.containsKey("currentBalance")) card.number("currentBalance") else card.number("initialBalance")

private fun giftCardRedeem(call: StubCall): StubReply {
    val card = call.record(call.resource, "giftCardId") ?: return fail(404, "unknown gift card")
    val amount = call.body.number("amount")
    val balance = giftCardBalance(card)
    if (card.text("status") != "ACTIVE") return fail(400, "gift card is ${card.text("status")}")
    if (amount <= 0 || amount > balance + 1e-9) return fail(400, "insufficient balance")
    val left = Math.round((balance - amount) * 100) / 100.0
    call.backend.table(call.resource)[card.text("id")!!] =
        card.with("currentBalance" to left, "status" to if (left == 0.0) "REDEEMED" else "ACTIVE")
    return ok(call.backend.create(call.resource.trimEnd('/') + "/transactions", call.body.with("balanceAfter" to left)))
}

// ---- currency exchange: rates by currency pair, conversion, config per business ----

private fun StubCall.ratePair(from: String?, to: String?) =
    backend.table(resource).values.firstOrNull { it.text("fromCurrency") == from && it.text("toCurrency") == to }

private fun convert(call: StubCall): StubReply {
    val from = call.body.text("fromCurrency")
    val to = call.body.text("toCurrency")
    val rate = if (from == to) 1.0 else call.ratePair(from, to)?.number("rate")
        ?: call.ratePair(to, from)?.number("rate")?.takeIf { it != 0.0 }?.let { 1 / it }
        ?: return fail(404, "no rate $from -> $to")
    val amount = call.body.number("amount")
    return ok(JsonObject(mapOf()).with("fromCurrency" to from, "toCurrency" to to, "amount" to amount, "rate" to rate,
        "convertedAmount" to Math.round(amount * rate * 100) / 100.0))
}

// ---- tax: the store's config by business and store, and the server-side calculation ----

/** Tax on the request's lines at the business's stored config (else the request's own defaults). */
private fun taxCalculate(call: StubCall): StubReply {
    val config = call.backend.find("tax/config", JsonObject(mapOf("businessId" to (call.body["businessId"] ?: JsonPrimitive(""))))).firstOrNull()
    val defaultRate = config?.number("defaultRate") ?: call.body.number("defaultRate")
    val inclusive = (config ?: call.body).text("pricesIncludeTax") == "true"
    var taxable = 0L
    var tax = 0L
    (call.body["items"] as? JsonArray).orEmpty().map { it as JsonObject }.forEach { item ->
        val gross = Math.round(item.number("unitPrice") * 100) * (item["quantity"]?.let { (it as JsonPrimitive).intOrNull } ?: 1)
        val rate = item.text("taxRate")?.toDouble() ?: defaultRate
        val lineTax = if (inclusive) gross - Math.round(gross / (1 + rate / 100)) else Math.round(gross * rate / 100)
        taxable += gross - if (inclusive) lineTax else 0
        tax += lineTax
    }
    val inter = call.body.text("interState") == "true"
    val cgst = if (inter) 0 else tax / 2
    return ok(JsonObject(mapOf()).with("taxableAmount" to taxable / 100.0, "cgst" to cgst / 100.0,
        "sgst" to (if (inter) 0 else tax - cgst) / 100.0, "igst" to (if (inter) tax else 0) / 100.0,
        "totalTax" to tax / 100.0, "grandTotal" to (taxable + tax) / 100.0))
}

// ---- wallets: balances move only through the fund ops, and only on active wallets ----

private fun long(obj: JsonObject, key: String) = (obj[key] as? JsonPrimitive)?.content?.toDoubleOrNull()?.toLong() ?: 0L

/** Moves [amount] into (positive) or out of (negative) the active wallet [id]; null with the failure. */
private fun StubCall.moveFunds(id: String?, amount: Long): Pair<JsonObject?, StubReply?> {
    val wallet = id?.let { backend.table("wallet")[it] } ?: return null to fail(404, "unknown wallet $id")
    if (wallet.text("status") != "ACTIVE") return null to fail(400, "wallet $id is not active")
    val balance = long(wallet, "balance") + amount
    if (balance < 0) return null to fail(400, "insufficient balance")
    return wallet.with("balance" to balance).also { backend.table("wallet")[id] = it } to null
}

private fun walletFunds(sign: Int): (StubCall) -> StubReply = { call ->
    val amount = long(call.body, "amount")
    if (amount <= 0) fail(400, "amount must be positive")
    else call.moveFunds(call.body.text("walletId"), sign * amount).let { (wallet, failure) -> failure ?: ok(wallet) }
}

private fun walletTransfer(call: StubCall): StubReply {
    val amount = long(call.body, "amount")
    val to = call.body.text("toWalletId")
    if (amount <= 0 || to == call.body.text("fromWalletId")) return fail(400, "bad transfer")
    if (to == null || call.backend.table("wallet")[to]?.text("status") != "ACTIVE") return fail(400, "target wallet $to is not active")
    val (from, failure) = call.moveFunds(call.body.text("fromWalletId"), -amount)
    if (failure != null) return failure
    call.moveFunds(to, amount)
    return ok(from)
}

// ---- transactions: ids, payments (a WALLET payment debits the wallet), refunds, pages, export ----

private fun StubCall.recordTransaction(fields: JsonObject): JsonObject {
    val id = backend.create(resource, fields)["id"]!!.let { (it as JsonPrimitive).content }
    val now = java.time.Instant.now().toString()
    return fields.with("id" to id, "transactionId" to id, "createdAt" to now, "updatedAt" to now).also { backend.table(resource)[id] = it }
}

private fun StubCall.transactions(): List<JsonObject> {
    val from = body.text("startDate")
    val to = body.text("endDate")
    return backend.find(resource, JsonObject(body - "page" - "pageSize" - "startDate" - "endDate"))
        .filter { t -> (from == null || t.text("createdAt")!! >= from) && (to == null || t.text("createdAt")!! <= to) }
        .filter { t -> body.text("transactionId").let { it == null || it == t.text("transactionId") } }
}

private fun processPayment(call: StubCall): StubReply {
    if (long(call.body, "amount") <= 0) return fail(400, "amount must be positive")
    if (call.body.text("paymentMethod") == "WALLET") call.moveFunds(call.body.text("walletId"), -long(call.body, "amount")).second?.let { return it }
    return ok(call.recordTransaction(call.body.with("type" to "SALE", "status" to "COMPLETED")))
}

private fun processRefund(call: StubCall): StubReply {
    val original = call.record(call.resource, "transactionId") ?: return fail(404, "unknown transaction")
    val refunded = call.backend.table(call.resource).values.filter { it.text("reference") == original.text("transactionId") && it.text("type") == "REFUND" }
        .sumOf { long(it, "amount") }
    val amount = long(call.body, "amount")
    if (original.text("status") != "COMPLETED" || amount <= 0 || refunded + amount > long(original, "amount")) return fail(400, "refund not allowed")
    return ok(call.recordTransaction(original.filterKeys { it in setOf("walletId", "userId", "businessId", "customerId", "orderId", "currencyCode") }
        .let(::JsonObject).with("type" to "REFUND", "status" to "COMPLETED", "amount" to amount, "reference" to original.text("transactionId"), "description" to call.body.text("reason"))))
}

val moneyRules: Map<String, (StubCall) -> StubReply> = mapOf(
    "loyalty/RETRIEVE_PROGRAM" to { call ->
        call.backend.find("loyalty/programs", call.body).firstOrNull()?.let { ok(it) } ?: fail(404, "no program")
    },
    "loyalty/ENROLL" to { call ->
        ok(call.backend.create("loyalty/accounts", call.body.with("points" to 0, "lifetimePoints" to 0)))
    },
    "loyalty/EARN" to { call -> loyaltyMove(call, 1) },
    "loyalty/REDEEM" to { call -> loyaltyMove(call, -1) },
    "giftcard/REDEEM" to ::giftCardRedeem,
    "currency/exchange/CONVERT" to ::convert,
    "currency/exchange/GET_RATE" to { call ->
        call.ratePair(call.body.text("fromCurrency"), call.body.text("toCurrency"))?.let { ok(it) } ?: fail(404, "no rate")
    },
    "currency/exchange/DELETE_RATE" to { call ->
        call.body.text("id")?.let { call.backend.table(call.resource).remove(it) }?.let { ok(JsonPrimitive(true)) } ?: fail(404, "unknown rate")
    },
    "currency/config/GET_CONFIG" to { call -> call.backend.find(call.resource, call.body).firstOrNull()?.let { ok(it) } ?: fail(404, "no config") },
    "wallet/CREATE" to { call -> ok(call.backend.create(call.resource, call.body.with("balance" to 0, "status" to "ACTIVE"))) },
    "wallet/RETRIEVE" to { call ->
        ok(JsonArray(call.backend.find(call.resource, call.body).filter { w -> call.body.text("walletId").let { it == null || it == w.text("id") } }))
    },
    "wallet/GET_BALANCE" to { call -> call.record(call.resource, "walletId")?.let { ok(it) } ?: fail(404, "unknown wallet") },
    "wallet/ADD_FUNDS" to walletFunds(1),
    "wallet/WITHDRAW_FUNDS" to walletFunds(-1),
    "wallet/TRANSFER_FUNDS" to ::walletTransfer,
    "transaction/CREATE" to { call ->
        ok(call.recordTransaction(call.body.with("type" to call.body.text("type")?.uppercase(), "currencyCode" to call.body.text("currency"), "status" to "COMPLETED")))
    },
    "transaction/RETRIEVE" to { call -> ok(JsonArray(call.transactions())) },
    "transaction/FETCH_PAGE" to { call ->
        val size = call.body.int("pageSize").takeIf { it > 0 } ?: 50
        ok(JsonArray(call.transactions().drop((call.body.int("page").coerceAtLeast(1) - 1) * size).take(size)))
    },
    "transaction/PROCESS_PAYMENT" to ::processPayment,
    "transaction/PROCESS_REFUND" to ::processRefund,
    "transaction/EXPORT" to { call ->
        val columns = listOf("transactionId", "createdAt", "type", "status", "amount", "walletId", "orderId")
        ok(JsonPrimitive((listOf(columns) + call.transactions().map { t -> columns.map { t.text(it) ?: "" } }).joinToString("\n") { it.joinToString(",") }))
    },
    "tax/CALCULATE" to ::taxCalculate,
    "tax/config/RETRIEVE" to { call -> call.backend.find(call.resource, call.body).firstOrNull()?.let { ok(it) } ?: fail(404, "no tax config") },
    "giftcard/CHECK_BALANCE" to { call ->
        call.backend.find(call.resource, call.body).firstOrNull { it.text("code") == call.body.text("code") }
            ?.let { ok(it.with("currentBalance" to giftCardBalance(it))) } ?: fail(404, "unknown gift card")
    },
    "loyalty/BALANCE" to { call -> call.record("loyalty/accounts", "accountId")?.let { ok(it) } ?: fail(404, "unknown account") },
    "loyalty/HISTORY" to { call ->
        ok(JsonArray(call.backend.find("loyalty/transactions", JsonObject(mapOf("accountId" to (call.body["accountId"] ?: JsonPrimitive(""))))).reversed()))
    },
)
