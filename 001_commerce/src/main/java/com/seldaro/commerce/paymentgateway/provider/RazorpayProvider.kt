/*
 * Bridges the app's payment flow to a backend that fronts Razorpay: each operation launches a
 * coroutine on a private scope, POSTs a JSON body (or, for lookups, delegates to
 * ProviderTransport) and hands the decoded result to the caller's callback. create, capture and
 * refund share one pattern, a try block whose catch order sorts cancellation, HTTP rejections,
 * timeouts and every other failure into distinct outcomes. The scope is the only state the calls
 * share, so calls may overlap and their callbacks can arrive in any order.
 */
package com.seldaro.commerce.paymentgateway.provider

import com.seldaro.commerce.paymentgateway.config.PaymentConfig
import com.seldaro.commerce.paymentgateway.refund.RefundRequest
import com.seldaro.commerce.paymentgateway.refund.RefundResult
import com.seldaro.commerce.paymentgateway.refund.RefundStatus
import com.seldaro.commerce.paymentgateway.split.SplitPayment
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.getSeldaroClient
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
 * Client-side [PaymentProvider] for Razorpay. Every operation is a network call to the
 * Razorpay endpoints on [serverBaseUrl], and the provider emits what the server returns.
 *
 * On failure, create/capture/refund report an error result; network errors and timeouts are
 * flagged `ambiguous`, while an HTTP rejection from the server is not.
 */
class RazorpayProvider(private val serverBaseUrl: String) : PaymentProvider {
    companion object { private const val TAG = "RazorpayProvider" }

    /**
     * The lowercased form, "razorpay", is what error results put in their provider field.
     */
    override val name = "Razorpay"

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others, and the handler logs
     * anything that escapes. Callbacks run on a Default-dispatcher thread, so callers that touch
     * the UI must switch threads themselves.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    /**
     * Returns at once, and onResult is called once when the request finishes. If the coroutine is
     * cancelled, the rethrow below skips onResult, so no callback arrives.
     */
    override fun createPayment(
        amount: Long,
        currency: String,
        metadata: Map<String, String>,
        splits: SplitPayment?,
        idempotencyKey: String,
        onResult: (PaymentResult) -> Unit,
    ) {
        scope.launch {
            // PaymentConfig.isTestMode is read when the coroutine runs, not when createPayment is
            // called.
            val body = RazorpayCreateRequest(
                amount,
                currency,
                metadata,
                PaymentConfig.isTestMode,
                splits,
            )
            val providerName = name.lowercase()
            // No payment id exists until the server answers, so every error result from create
            // carries this blank id and cannot be looked up with getPayment.
            val paymentId = ""
            val result = try {
                val response = getSeldaroClient().post("$serverBaseUrl/api/payments/razorpay/create") {
                    contentType(ContentType.Application.Json)
                    // With expectSuccess, any non-2xx status, 4xx and 5xx alike, throws
                    // ResponseException and goes to the non-ambiguous branch below.
                    expectSuccess = true
                    // A blank key sends no header, so the server has no key to match a retried
                    // create against.
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(body)
                }
                // A 2xx response whose body does not decode as PaymentResult throws here and falls
                // to the Throwable branch. It is then reported as ambiguous even though the server
                // answered.
                ProviderTransport.json.decodeFromString(PaymentResult.serializer(), response.bodyAsText())
            } catch (e: CancellationException) {
                // Rethrown first so the catch-all below cannot turn coroutine cancellation into an
                // error callback. The catch order matters because Throwable would also match it.
                throw e
            } catch (e: ResponseException) {
                // Only the status code is kept. The response body is never read, so error details
                // from the server do not reach the caller.
                val code = e.response.status.value
                SeldaroLogger.e(TAG, "create: HTTP $code")
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = providerName,
                    error = "Payment create rejected (HTTP $code)",
                )
            } catch (e: HttpRequestTimeoutException) {
                // A timeout leaves open whether the server processed the request, hence ambiguous
                // = true.
                SeldaroLogger.e(TAG, "create timed out: ${e.message}")
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = providerName,
                    error = "Payment create timed out — outcome unknown",
                    ambiguous = true,
                )
            } catch (e: Throwable) {
                // Catches connection failures and decode errors alike. The exception is logged
                // with its stack trace, but the caller only gets a fixed message.
                SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = providerName,
                    error = "Payment create could not be confirmed — outcome unknown",
                    ambiguous = true,
                )
            }
            onResult(result)
        }
    }

    /**
     * Same flow as createPayment, against the capture endpoint. Here every error result carries
     * the caller's paymentId, so an ambiguous capture can be checked afterwards with getPayment.
     */
    override fun capturePayment(
        paymentId: String,
        amount: Long,
        idempotencyKey: String,
        onResult: (PaymentResult) -> Unit,
    ) {
        scope.launch {
            val body = RazorpayCaptureRequest(paymentId, amount)
            val providerName = name.lowercase()
            val result = try {
                val response = getSeldaroClient().post("$serverBaseUrl/api/payments/razorpay/capture") {
                    contentType(ContentType.Application.Json)
                    expectSuccess = true
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(body)
                }
                ProviderTransport.json.decodeFromString(PaymentResult.serializer(), response.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                val code = e.response.status.value
                SeldaroLogger.e(TAG, "capture: HTTP $code")
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = providerName,
                    error = "Payment capture rejected (HTTP $code)",
                )
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(TAG, "capture timed out: ${e.message}")
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = providerName,
                    error = "Payment capture timed out — outcome unknown",
                    ambiguous = true,
                )
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "capture failed: ${e.message}", e)
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = providerName,
                    error = "Payment capture could not be confirmed — outcome unknown",
                    ambiguous = true,
                )
            }
            onResult(result)
        }
    }

    /**
     * Mirrors the other calls but has no separate timeout branch. A timeout falls into the
     * Throwable catch and is reported as ambiguous with the generic message.
     */
    override fun refund(
        request: RefundRequest,
        idempotencyKey: String,
        onResult: (RefundResult) -> Unit,
    ) {
        scope.launch {
            val body = RazorpayRefundRequest(
                paymentId = request.paymentId,
                amount = request.amount,
                reason = request.reason,
                metadata = request.metadata,
            )
            val paymentId = request.paymentId
            val result = try {
                val response = getSeldaroClient().post("$serverBaseUrl/api/payments/razorpay/refund") {
                    contentType(ContentType.Application.Json)
                    expectSuccess = true
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(body)
                }
                // Decoded as RefundResult, so the status and fields the server sends are passed
                // through as-is.
                ProviderTransport.json.decodeFromString(RefundResult.serializer(), response.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                val code = e.response.status.value
                SeldaroLogger.e(TAG, "refund: HTTP $code")
                // Refund failures use RefundStatus.FAILED even when the outcome is unknown;
                // callers must check ambiguous to tell a rejection from a lost response.
                RefundResult(
                    paymentId = paymentId,
                    status = RefundStatus.FAILED,
                    error = "Refund rejected (HTTP $code)",
                )
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "refund failed: ${e.message}", e)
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
     * Takes no idempotency key and leaves the request and its error handling to
     * ProviderTransport.getPayment. paymentId is both placed in the URL path and passed on
     * separately.
     */
    override fun getPayment(paymentId: String, onResult: (PaymentResult) -> Unit) {
        scope.launch {
            onResult(
                ProviderTransport.getPayment(
                    TAG,
                    name.lowercase(),
                    "$serverBaseUrl/api/payments/razorpay/$paymentId",
                    paymentId,
                ),
            )
        }
    }
}
