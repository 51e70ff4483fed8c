/*
 * Forwards payment creation, capture, refund and lookup to a backend server's CashFree endpoints,
 * and hands each outcome to a callback instead of returning it. Each public method launches a
 * coroutine on one shared scope, posts a JSON body built from its arguments, and decodes the reply
 * with ProviderTransport.json. Failures become error results: an HTTP error status yields a plain
 * error, while a timeout or any other throwable marks the result ambiguous because the server may
 * already have acted. Coroutine cancellation is rethrown, so the callback is skipped. Lookups
 * delegate to ProviderTransport.getPayment.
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
import kotlinx.serialization.decodeFromString

/**
 * CashFree implementation of [PaymentProvider].
 *
 * All CashFree API calls go through the backend server.
 *
 * @param serverBaseUrl Base URL of the payment backend.
 */
class CashFreeProvider(
    private val serverBaseUrl: String,
) : PaymentProvider {

    override val name: String = "CashFree"

    /**
     * The SupervisorJob keeps one failed call from cancelling the scope or other in-flight calls.
     * Because of Dispatchers.Default, callbacks run on a background thread, not the caller's
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    companion object {
        private const val TAG = "CashFreeProvider"
    }

    override fun createPayment(
        amount: Long,
        currency: String,
        metadata: Map<String, String>,
        splits: SplitPayment?,
        idempotencyKey: String,
        onResult: (PaymentResult) -> Unit,
    ) {
        // The method returns at once, and the request is sent later inside this coroutine.
        scope.launch {
            val request = CashFreeCreateRequest(
                amount = amount,
                currency = currency,
                metadata = metadata,
                isTestMode = PaymentConfig.isTestMode,
                splits = splits,
            )
            // Lowercasing "CashFree" gives "cashfree", the same segment used in the endpoint
            // paths.
            val provider = name.lowercase()
            val result = try {
                val response = seldaroClient.post("$serverBaseUrl/api/payments/cashfree/create") {
                    contentType(ContentType.Application.Json)
                    // With expectSuccess set, any non-2xx status throws ResponseException. That
                    // sends it to the rejected branch below instead of decoding an error body as a
                    // PaymentResult.
                    expectSuccess = true
                    // A blank key such as "" or "  " leaves the header out, so the server gets no
                    // deduplication hint for this call.
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(request)
                }
                // If the body cannot be parsed as a PaymentResult, the Throwable branch handles it
                // and reports the outcome as ambiguous, even though the server answered.
                ProviderTransport.json.decodeFromString<PaymentResult>(response.bodyAsText())
            } catch (c: CancellationException) {
                throw c
            } catch (e: ResponseException) {
                val code = e.response.status.value
                SeldaroLogger.e(TAG, "create: HTTP $code")
                PaymentResult(
                    paymentId = "",
                    status = "error",
                    provider = provider,
                    error = "Payment create rejected (HTTP $code)",
                )
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(TAG, "create timed out: ${e.message}")
                PaymentResult(
                    paymentId = "",
                    status = "error",
                    provider = provider,
                    error = "Payment create timed out — outcome unknown",
                    ambiguous = true,
                )
            } catch (t: Throwable) {
                SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
                PaymentResult(
                    paymentId = "",
                    status = "error",
                    provider = provider,
                    error = "Payment create could not be confirmed — outcome unknown",
                    ambiguous = true,
                )
            }
            // If onResult throws, the exception escapes the launch and goes to the scope's
            // exception handler, not back to the caller.
            onResult(result)
        }
    }

    override fun capturePayment(
        paymentId: String,
        amount: Long,
        idempotencyKey: String,
        onResult: (PaymentResult) -> Unit,
    ) {
        scope.launch {
            val request = CashFreeCaptureRequest(paymentId = paymentId, amount = amount)
            val provider = name.lowercase()
            val result = try {
                val response = seldaroClient.post("$serverBaseUrl/api/payments/cashfree/capture") {
                    contentType(ContentType.Application.Json)
                    expectSuccess = true
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(request)
                }
                ProviderTransport.json.decodeFromString<PaymentResult>(response.bodyAsText())
            } catch (c: CancellationException) {
                throw c
            } catch (e: ResponseException) {
                val code = e.response.status.value
                SeldaroLogger.e(TAG, "capture: HTTP $code")
                // Unlike create, the error keeps the caller's paymentId, so the failure can be
                // matched to the payment it concerns.
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = provider,
                    error = "Payment capture rejected (HTTP $code)",
                )
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(TAG, "capture timed out: ${e.message}")
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = provider,
                    error = "Payment capture timed out — outcome unknown",
                    ambiguous = true,
                )
            } catch (t: Throwable) {
                SeldaroLogger.e(TAG, "capture failed: ${t.message}", t)
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = provider,
                    error = "Payment capture could not be confirmed — outcome unknown",
                    ambiguous = true,
                )
            }
            onResult(result)
        }
    }

    override fun refund(
        request: RefundRequest,
        idempotencyKey: String,
        onResult: (RefundResult) -> Unit,
    ) {
        scope.launch {
            val refundRequest = CashFreeRefundRequest(
                paymentId = request.paymentId,
                amount = request.amount,
                reason = request.reason,
                metadata = request.metadata,
            )
            // The id is kept outside the try so that every failure branch can report which payment
            // the refund was for.
            val paymentId = request.paymentId
            val result = try {
                val response = seldaroClient.post("$serverBaseUrl/api/payments/cashfree/refund") {
                    contentType(ContentType.Application.Json)
                    expectSuccess = true
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(refundRequest)
                }
                ProviderTransport.json.decodeFromString<RefundResult>(response.bodyAsText())
            } catch (c: CancellationException) {
                throw c
            } catch (e: ResponseException) {
                val code = e.response.status.value
                SeldaroLogger.e(TAG, "refund: HTTP $code")
                RefundResult(
                    paymentId = paymentId,
                    status = RefundStatus.FAILED,
                    error = "Refund rejected (HTTP $code)",
                )
            } catch (t: Throwable) {
                SeldaroLogger.e(TAG, "refund failed: ${t.message}", t)
                RefundResult(
                    paymentId = paymentId,
                    status = RefundStatus.FAILED,
                    error = "Refund could not be confirmed — outcome unknown",
                    ambiguous = true,
                )
            }
            onResult(result)
        }
    }

    /**
     * The lowercased provider name and TAG are passed to ProviderTransport.getPayment, which
     * builds the result, including any error result, for this lookup.
     */
    override fun getPayment(paymentId: String, onResult: (PaymentResult) -> Unit) {
        scope.launch {
            val result = ProviderTransport.getPayment(
                tag = TAG,
                provider = name.lowercase(),
                url = "$serverBaseUrl/api/payments/cashfree/$paymentId",
                paymentId = paymentId,
            )
            onResult(result)
        }
    }
}
