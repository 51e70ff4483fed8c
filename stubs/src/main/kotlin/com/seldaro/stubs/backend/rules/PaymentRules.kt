// Part of the backend stand-in (stubs/): the payment providers' routes
// `/api/payments/<provider>/{create,capture,refund,<paymentId>}`. A payment is stored on create,
// captured, refunded (in full or in part) and looked up by its id; the providers read the body
// without the envelope. Every answer comes from the stored records.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubBackend
import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.content?.takeIf { it.isNotEmpty() && it != "null" }
private fun JsonObject.long(key: String) = (this[key] as? JsonPrimitive)?.longOrNull

private fun raw(httpStatus: Int, body: JsonObject) = StubReply(httpStatus, "", "", body, raw = true)

private fun paymentResult(payment: JsonObject) = buildJsonObject {
    put("paymentId", payment.text("id"))
    put("status", payment.text("status"))
    put("amount", payment.long("amount") ?: 0L)
    put("currency", payment.text("currency"))
    put("provider", payment.text("provider"))
}

private fun paymentError(httpStatus: Int, paymentId: String?, provider: String, error: String) =
    raw(httpStatus, buildJsonObject {
        put("paymentId", paymentId ?: ""); put("status", "error"); put("provider", provider); put("error", error)
    })

private fun refundError(httpStatus: Int, paymentId: String?, error: String) =
    raw(httpStatus, buildJsonObject { put("paymentId", paymentId ?: ""); put("status", "FAILED"); put("error", error) })

/** One provider's routes; the op is create, capture, refund, or else the id of a payment to look up. */
private fun paymentRoute(call: StubCall): StubReply {
    val backend = call.backend
    val provider = call.resource.substringAfterLast('/')
    val body = call.body
    val payments = backend.table(call.resource)
    val paymentId = body.text("paymentId") ?: body.text("paymentIntentId")
    return when (call.op.lowercase()) {
        "create" -> {
            val amount = body.long("amount") ?: 0L
            if (amount <= 0L || body.text("currency") == null) return paymentError(400, null, provider, "amount and currency are required")
            val record = JsonObject(body - "id" + mapOf(
                "status" to JsonPrimitive("authorized"), "provider" to JsonPrimitive(provider),
                "capturedAmount" to JsonPrimitive(0L), "refundedAmount" to JsonPrimitive(0L),
            ))
            raw(200, paymentResult(backend.create(call.resource, record)))
        }
        "capture" -> {
            val payment = paymentId?.let { payments[it] } ?: return paymentError(404, paymentId, provider, "unknown payment $paymentId")
            val amount = body.long("amount") ?: 0L
            when {
                payment.text("status") != "authorized" ->
                    paymentError(409, paymentId, provider, "payment is ${payment.text("status")}")
                amount <= 0L || amount > (payment.long("amount") ?: 0L) ->
                    paymentError(400, paymentId, provider, "capture amount $amount exceeds the authorized ${payment.long("amount")}")
                else -> raw(200, paymentResult(backend.merge(call.resource, paymentId, buildJsonObject {
                    put("status", "captured"); put("capturedAmount", amount)
                })!!))
            }
        }
        "refund" -> {
            val payment = paymentId?.let { payments[it] } ?: return refundError(404, paymentId, "unknown payment $paymentId")
            val remaining = (payment.long("capturedAmount") ?: 0L) - (payment.long("refundedAmount") ?: 0L)
            val amount = body.long("amount") ?: remaining
            when {
                payment.text("status") !in setOf("captured", "partially_refunded") ->
                    refundError(409, paymentId, "payment is ${payment.text("status")}")
                amount <= 0L || amount > remaining -> refundError(400, paymentId, "refund $amount exceeds the refundable $remaining")
                else -> {
                    backend.merge(call.resource, paymentId, buildJsonObject {
                        put("refundedAmount", (payment.long("refundedAmount") ?: 0L) + amount)
                        put("status", if (amount == remaining) "refunded" else "partially_refunded")
                    })
                    val refund = backend.create("${call.resource}/refunds", buildJsonObject {
                        put("paymentId", paymentId); put("amount", amount); put("currency", payment.text("currency"))
                        put("reason", body.text("reason") ?: ""); put("status", "PROCESSED")
                    })
                    raw(200, buildJsonObject {
                        put("refundId", refund.text("id")); put("paymentId", paymentId); put("status", "PROCESSED")
                        put("amount", amount); put("currency", payment.text("currency"))
                    })
                }
            }
        }
        else -> payments[call.op]?.let { raw(200, paymentResult(it)) }
            ?: paymentError(404, call.op, provider, "unknown payment ${call.op}")
    }
}

val paymentRules: Map<String, (StubCall) -> StubReply> =
    listOf("stripe", "razorpay", "cashfree", "phonepe").associate { "PAYMENTS/${it.uppercase()}/*" to ::paymentRoute }
