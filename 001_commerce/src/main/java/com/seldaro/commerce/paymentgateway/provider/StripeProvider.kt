/*
 * Sends Stripe payment operations to a backend over HTTP and reports each outcome through a
 * callback rather than a return value. Each public method launches a coroutine on one shared
 * scope, builds a request body, posts it as JSON with an optional Idempotency-Key header and
 * decodes the response body into a result. Failures become error results. An HTTP error status
 * counts as a definite rejection. Timeouts and other exceptions are flagged ambiguous, because the
 * backend may already have acted. Callbacks run on a Dispatchers.Default thread, not on the
 * caller's thread.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Stripe payment provider.
 *
 * Create, capture, refund and lookup requests are not sent to Stripe directly;
 * they are posted to a backend at [serverBaseUrl] under `/api/payments/stripe/`:
 *   - `POST /api/payments/stripe/create`
 *   - `POST /api/payments/stripe/capture`
 *   - `POST /api/payments/stripe/refund`
 *   - `GET  /api/payments/stripe/{paymentId}`
 */
public class StripeProvider(
    private val serverBaseUrl: String,
) : PaymentProvider {

    /**
     * Besides naming the provider, this value lowercased ("stripe") fills the provider field of
     * every PaymentResult built here.
     */
    override val name: String = "Stripe"

    /**
     * SupervisorJob keeps one failed launch from cancelling the other in-flight calls, and the
     * handler logs any exception that escapes a launched block, including one thrown by a
     * callback.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    override fun createPayment(
        amount:         Long,
        currency:       String,
        metadata:       Map<String, String>,
        splits:         SplitPayment?,
        idempotencyKey: String,
        onResult:       (PaymentResult) -> Unit,
    ) {
        // The call returns at once; onResult is invoked later, once, unless the coroutine is
        // cancelled first.
        scope.launch {
            val operation = "create"
            val request = StripeCreateRequest(amount, currency, metadata, PaymentConfig.isTestMode, splits)
            val providerName = name.lowercase()
            // Create has no payment id to report when it fails, so every error result from this
            // method carries this fixed value rather than a real id.
            val paymentId = ""
            val result = try {
                val response = seldaroClient.post("$serverBaseUrl/api/payments/stripe/create") {
                    contentType(ContentType.Application.Json)
                    // With expectSuccess set, Ktor throws ResponseException for a non-2xx status,
                    // which sends it to the rejection branch instead of decoding an error body as
                    // a PaymentResult.
                    expectSuccess = true
                    // A blank key sends no header at all, so retries of that call cannot be
                    // matched up by the server.
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(request)
                }
                // If the 2xx body does not decode, the exception lands in the Throwable branch, so
                // a payment the server may have accepted is reported as ambiguous.
                ProviderTransport.json.decodeFromString(
                    PaymentResult.serializer(),
                    response.bodyAsText(),
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it ends the coroutine instead of being reported as a
                // failed payment; onResult is then never called.
                throw e
            } catch (e: ResponseException) {
                // The server answered with an error status, so the payment was not made.
                val code = e.response.status.value
                SeldaroLogger.e(TAG, "$operation: HTTP $code")
                PaymentResult(
                    paymentId    = paymentId,
                    status       = "error",
                    provider     = providerName,
                    error = "Payment $operation rejected (HTTP $code)",
                )
            } catch (e: HttpRequestTimeoutException) {
                // A timeout means the request may have reached the server, so the result is marked
                // ambiguous rather than rejected.
                SeldaroLogger.e(TAG, "$operation timed out: ${e.message}")
                PaymentResult(
                    paymentId     = paymentId,
                    status        = "error",
                    provider      = providerName,
                    error  = "Payment $operation timed out — outcome unknown",
                    ambiguous = true,
                )
            } catch (t: Throwable) {
                // Catches everything else, such as connection errors or decode failures, and also
                // treats it as an unknown outcome.
                SeldaroLogger.e(TAG, "$operation failed: ${t.message}", t)
                PaymentResult(
                    paymentId     = paymentId,
                    status        = "error",
                    provider      = providerName,
                    error  = "Payment $operation could not be confirmed — outcome unknown",
                    ambiguous = true,
                )
            }
            // This call sits outside the try, so an exception from the callback is not turned into
            // a PaymentResult; it goes to the scope's handler.
            onResult(result)
        }
    }

    override fun capturePayment(
        paymentId:      String,
        amount:         Long,
        idempotencyKey: String,
        onResult:       (PaymentResult) -> Unit,
    ) {
        // Follows the same request and error flow as createPayment, but every error result carries
        // the caller's paymentId.
        scope.launch {
            val operation = "capture"
            val request = StripeCaptureRequest(paymentId, amount)
            val providerName = name.lowercase()
            val result = try {
                val response = seldaroClient.post("$serverBaseUrl/api/payments/stripe/capture") {
                    contentType(ContentType.Application.Json)
                    expectSuccess = true
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(request)
                }
                ProviderTransport.json.decodeFromString(
                    PaymentResult.serializer(),
                    response.bodyAsText(),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                // The server answered with an error status, so the capture was not made.
                val code = e.response.status.value
                SeldaroLogger.e(TAG, "$operation: HTTP $code")
                PaymentResult(
                    paymentId    = paymentId,
                    status       = "error",
                    provider     = providerName,
                    error = "Payment $operation rejected (HTTP $code)",
                )
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(TAG, "$operation timed out: ${e.message}")
                PaymentResult(
                    paymentId     = paymentId,
                    status        = "error",
                    provider      = providerName,
                    error  = "Payment $operation timed out — outcome unknown",
                    ambiguous = true,
                )
            } catch (t: Throwable) {
                SeldaroLogger.e(TAG, "$operation failed: ${t.message}", t)
                PaymentResult(
                    paymentId     = paymentId,
                    status        = "error",
                    provider      = providerName,
                    error  = "Payment $operation could not be confirmed — outcome unknown",
                    ambiguous = true,
                )
            }
            onResult(result)
        }
    }

    override fun refund(
        request:        RefundRequest,
        idempotencyKey: String,
        onResult:       (RefundResult) -> Unit,
    ) {
        scope.launch {
            // The refund's paymentId is sent under the paymentIntentId field; amount, reason and
            // metadata are passed through unchanged.
            val serverRequest = StripeRefundRequest(
                paymentIntentId = request.paymentId,
                amount    = request.amount,
                reason    = request.reason,
                metadata  = request.metadata,
            )
            // Unlike create and capture, there is no separate timeout branch: a timeout falls to
            // the Throwable branch and gets its generic ambiguous message.
            val result = try {
                val response = seldaroClient.post("$serverBaseUrl/api/payments/stripe/refund") {
                    contentType(ContentType.Application.Json)
                    expectSuccess = true
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(serverRequest)
                }
                ProviderTransport.json.decodeFromString(
                    RefundResult.serializer(),
                    response.bodyAsText(),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                val code = e.response.status.value
                SeldaroLogger.e(TAG, "refund: HTTP $code")
                // An error status is a definite refusal, so this FAILED result is left
                // non-ambiguous, unlike the result from the catch-all branch below.
                RefundResult(
                    paymentId     = request.paymentId,
                    status        = RefundStatus.FAILED,
                    error  = "Refund rejected (HTTP $code)",
                )
            } catch (t: Throwable) {
                SeldaroLogger.e(TAG, "refund failed: ${t.message}", t)
                RefundResult(
                    paymentId     = request.paymentId,
                    status        = RefundStatus.FAILED,
                    error  = "Refund could not be confirmed — outcome unknown",
                    ambiguous = true,
                )
            }
            onResult(result)
        }
    }

    override fun getPayment(paymentId: String, onResult: (PaymentResult) -> Unit) {
        scope.launch {
            // Lookup and its error handling are left to ProviderTransport.getPayment; for example,
            // serverBaseUrl "B" and paymentId "pi_1" give "B/api/payments/stripe/pi_1".
            val result = ProviderTransport.getPayment(
                TAG,
                name.lowercase(),
                "$serverBaseUrl/api/payments/stripe/$paymentId",
                paymentId,
            )
            onResult(result)
        }
    }

    companion object {
        /**
         * Used as the tag on every log line here and for the scope's exception handler.
         */
        private const val TAG = "StripeProvider"
    }
}
