/*
 * Sends PhonePe payment operations (create, capture, refund and status lookup) to the backend at
 * serverBaseUrl, each on its own coroutine in one shared background scope. Create, capture and
 * refund each build a request body and post it as JSON, with an optional Idempotency-Key header.
 * Each then decodes the server's reply into a PaymentResult or RefundResult and passes it to the
 * caller's callback. Failures never reach the caller as exceptions; they become error results, and
 * those where the server may still have acted carry ambiguous = true. Only cancellation is
 * rethrown.
 */
package com.seldaro.commerce.paymentgateway.provider

import com.seldaro.commerce.paymentgateway.config.PaymentConfig
import com.seldaro.commerce.paymentgateway.refund.RefundRequest
import com.seldaro.commerce.paymentgateway.refund.RefundResult
import com.seldaro.commerce.paymentgateway.refund.RefundStatus
import com.seldaro.commerce.paymentgateway.split.SplitPayment
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * PhonePe implementation of [PaymentProvider].
 *
 * Delegates payment creation, capture, refund and lookup to the backend server
 * at [serverBaseUrl]. The provider name reported in results is `"phonepe"`.
 */
public class PhonePeProvider(
    internal val serverBaseUrl: String
) : PaymentProvider {

    companion object {
        private const val TAG = "PhonePeProvider"
    }

    /**
     * Results use the lowercased form "phonepe" in their provider field, not this display name.
     */
    override val name: String = "PhonePe"

    /**
     * SupervisorJob keeps one failed operation from cancelling the others in the scope.
     * Dispatchers.Default means every onResult callback runs on a background thread, not the
     * caller's thread. The logging handler catches anything that escapes a coroutine, including an
     * exception thrown by onResult itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    override fun createPayment(
        amount: Long,
        currency: String,
        metadata: Map<String, String>,
        splits: SplitPayment?,
        idempotencyKey: String,
        onResult: (PaymentResult) -> Unit
    ) {
        scope.launch {
            val request = PhonePeCreateRequest(
                amount = amount,
                currency = currency,
                metadata = metadata,
                isTestMode = PaymentConfig.isTestMode,
                splits = splits
            )
            val providerName = name.lowercase()
            val result = try {
                val response = seldaroClient.post("$serverBaseUrl/api/payments/phonepe/create") {
                    contentType(ContentType.Application.Json)
                    // With expectSuccess on, a non-2xx status throws ResponseException. That sends
                    // it to the rejection branch instead of being decoded as a result.
                    expectSuccess = true
                    // If the key is blank the header is left out, so the request goes out without
                    // idempotency protection.
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(request)
                }
                // If a 2xx body fails to decode, the Throwable branch handles it and marks the
                // result ambiguous, because the server has already accepted the request.
                ProviderTransport.json.decodeFromString(PaymentResult.serializer(), response.bodyAsText())
            } catch (c: CancellationException) {
                throw c
            } catch (e: ResponseException) {
                // A status code means the server gave a clear answer. For example, HTTP 409 yields
                // "Payment create rejected (HTTP 409)" with an empty paymentId, and ambiguous is
                // not set in this branch.
                val code = e.response.status.value
                SeldaroLogger.e(TAG, "create: HTTP $code")
                PaymentResult(
                    paymentId = "",
                    status = "error",
                    provider = providerName,
                    error = "Payment create rejected (HTTP $code)"
                )
            } catch (e: HttpRequestTimeoutException) {
                // The server may still have processed the request, so the outcome is unknown.
                SeldaroLogger.e(TAG, "create timed out: ${e.message}")
                PaymentResult(
                    paymentId = "",
                    status = "error",
                    provider = providerName,
                    error = "Payment create timed out — outcome unknown",
                    ambiguous = true
                )
            } catch (t: Throwable) {
                // Any other failure, such as a dropped connection or an unreadable body, leaves
                // the outcome unknown.
                SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
                PaymentResult(
                    paymentId = "",
                    status = "error",
                    provider = providerName,
                    error = "Payment create could not be confirmed — outcome unknown",
                    ambiguous = true
                )
            }
            // The callback is called once per call, with whichever result a branch produced. It is
            // not called if the coroutine is cancelled.
            onResult(result)
        }
    }

    override fun capturePayment(
        paymentId: String,
        amount: Long,
        idempotencyKey: String,
        onResult: (PaymentResult) -> Unit
    ) {
        scope.launch {
            val request = PhonePeCaptureRequest(paymentId = paymentId, amount = amount)
            val providerName = name.lowercase()
            val result = try {
                val response = seldaroClient.post("$serverBaseUrl/api/payments/phonepe/capture") {
                    contentType(ContentType.Application.Json)
                    expectSuccess = true
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(request)
                }
                ProviderTransport.json.decodeFromString(PaymentResult.serializer(), response.bodyAsText())
            } catch (c: CancellationException) {
                throw c
            } catch (e: ResponseException) {
                val code = e.response.status.value
                SeldaroLogger.e(TAG, "capture: HTTP $code")
                // Unlike create, capture errors carry the caller's paymentId, so the result can be
                // matched to the payment it concerns.
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = providerName,
                    error = "Payment capture rejected (HTTP $code)"
                )
            } catch (e: HttpRequestTimeoutException) {
                // The server may still have processed the request, so the outcome is unknown.
                SeldaroLogger.e(TAG, "capture timed out: ${e.message}")
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = providerName,
                    error = "Payment capture timed out — outcome unknown",
                    ambiguous = true
                )
            } catch (t: Throwable) {
                SeldaroLogger.e(TAG, "capture failed: ${t.message}", t)
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = providerName,
                    error = "Payment capture could not be confirmed — outcome unknown",
                    ambiguous = true
                )
            }
            onResult(result)
        }
    }

    override fun refund(
        request: RefundRequest,
        idempotencyKey: String,
        onResult: (RefundResult) -> Unit
    ) {
        scope.launch {
            val serverRequest = PhonePeRefundRequest(
                paymentId = request.paymentId,
                amount = request.amount,
                reason = request.reason
            )
            val paymentId = request.paymentId
            val result = try {
                // The reply is decoded as a RefundResult, while create and capture decode a
                // PaymentResult.
                val response = seldaroClient.post("$serverBaseUrl/api/payments/phonepe/refund") {
                    contentType(ContentType.Application.Json)
                    expectSuccess = true
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(serverRequest)
                }
                ProviderTransport.json.decodeFromString(RefundResult.serializer(), response.bodyAsText())
            } catch (c: CancellationException) {
                throw c
            } catch (e: ResponseException) {
                val code = e.response.status.value
                SeldaroLogger.e(TAG, "refund: HTTP $code")
                RefundResult(
                    paymentId = paymentId,
                    status = RefundStatus.FAILED,
                    error = "Refund rejected (HTTP $code)"
                )
            } catch (t: Throwable) {
                SeldaroLogger.e(TAG, "refund failed: ${t.message}", t)
                RefundResult(
                    paymentId = paymentId,
                    status = RefundStatus.FAILED,
                    error = "Refund could not be confirmed — outcome unknown",
                    ambiguous = true
                )
            }
            onResult(result)
        }
    }

    /**
     * Lookup is delegated to ProviderTransport.getPayment, which receives this provider's tag and
     * lowercased name. The paymentId is placed into the URL path exactly as given.
     */
    override fun getPayment(paymentId: String, onResult: (PaymentResult) -> Unit) {
        scope.launch {
            onResult(
                ProviderTransport.getPayment(
                    tag = TAG,
                    provider = name.lowercase(),
                    url = "$serverBaseUrl/api/payments/phonepe/$paymentId",
                    paymentId = paymentId
                )
            )
        }
    }
}
