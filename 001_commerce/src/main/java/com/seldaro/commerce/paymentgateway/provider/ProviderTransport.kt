package com.seldaro.commerce.paymentgateway.provider

import com.seldaro.commerce.paymentgateway.refund.RefundResult
import com.seldaro.commerce.paymentgateway.refund.RefundStatus
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

/**
 * Transport for payment provider calls. Cancellation is always rethrown; an HTTP rejection becomes a
 * definite failure result, while timeouts and other errors are marked `ambiguous` because the
 * provider may have processed the request even though no response was received.
 */
object ProviderTransport {

    @PublishedApi internal val json: Json = AppJson.json

    /**
     * REQ is reified so setBody can serialize the body with its real type at each call site.
     */
    suspend inline fun <reified REQ> postPayment(
        tag: String, provider: String, url: String, body: REQ?, idempotencyKey: String, operation: String, paymentId: String = "",
    ): PaymentResult = try {
        seldaroClient.post(url) {
            contentType(ContentType.Application.Json)
            expectSuccess = true
            // A blank key sends no header, so the provider cannot deduplicate a retried request.
            if (idempotencyKey.isNotBlank()) header("Idempotency-Key", idempotencyKey)
            setBody(body)
        }.bodyAsText().let { json.decodeFromString(PaymentResult.serializer(), it) }
    } catch (c: CancellationException) {
        throw c
    } catch (e: ResponseException) {
        val code = e.response.status.value
        SeldaroLogger.e(tag, "$operation: HTTP $code")
        PaymentResult(paymentId, null, "error", 0L, null, provider, "Payment $operation rejected (HTTP $code)")
    } catch (e: HttpRequestTimeoutException) {
        SeldaroLogger.e(tag, "$operation timed out: ${e.message}")
        PaymentResult(paymentId, null, "error", 0L, null, provider, "Payment $operation timed out — outcome unknown", ambiguous = true)
    } catch (t: Throwable) {
        SeldaroLogger.e(tag, "$operation failed: ${t.message}", t)
        // The failure may have happened after the provider accepted the charge, so the outcome is unknown.
        PaymentResult(paymentId, null, "error", 0L, null, provider, "Payment $operation could not be confirmed — outcome unknown", ambiguous = true)
    }

    suspend fun getPayment(tag: String, provider: String, url: String, paymentId: String): PaymentResult = try {
        seldaroClient.get(url) { expectSuccess = true }.bodyAsText().let { json.decodeFromString(PaymentResult.serializer(), it) }
    } catch (c: CancellationException) {
        throw c
    } catch (e: ResponseException) {
        val code = e.response.status.value
        SeldaroLogger.e(tag, "getPayment: HTTP $code")
        PaymentResult(paymentId, null, "error", 0L, null, provider, "Payment lookup rejected (HTTP $code)")
    } catch (t: Throwable) {
        SeldaroLogger.e(tag, "getPayment failed: ${t.message}", t)
        // Inconclusive lookup failure: flagged as possibly ambiguous rather than a definite verdict.
        PaymentResult(paymentId, null, "error", 0L, null, provider, "Payment lookup failed — connection error", ambiguous = true)
    }

    suspend inline fun <reified REQ> postRefund(
        tag: String, url: String, body: REQ?, idempotencyKey: String, paymentId: String,
    ): RefundResult = try {
        seldaroClient.post(url) {
            contentType(ContentType.Application.Json)
            expectSuccess = true
            if (idempotencyKey.isNotBlank()) header("Idempotency-Key", idempotencyKey)
            setBody(body)
        }.bodyAsText().let { json.decodeFromString(RefundResult.serializer(), it) }
    } catch (c: CancellationException) {
        throw c
    } catch (e: ResponseException) {
        val code = e.response.status.value
        SeldaroLogger.e(tag, "refund: HTTP $code")
        // An HTTP rejection is treated as a definite failure.
        RefundResult("", paymentId, RefundStatus.FAILED, 0L, "", "Refund rejected (HTTP $code)")
    } catch (t: Throwable) {
        // Timeouts land here as well, so they are reported as ambiguous.
        SeldaroLogger.e(tag, "refund failed: ${t.message}", t)
        // The refund may have been processed even though its response was lost, so the outcome is unknown.
        RefundResult("", paymentId, RefundStatus.FAILED, 0L, "", "Refund could not be confirmed — outcome unknown", ambiguous = true)
    }
}
