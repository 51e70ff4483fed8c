/*
 * Exposes the shared payment operations through the PaymentProvider interface under the name
 * PhonePe. Every operation launches a coroutine on the private scope and returns immediately. The
 * coroutine passes the arguments and this instance to the matching run function, and results
 * arrive only via onResult. Nothing orders separate calls, so concurrent operations can overlap on
 * Default dispatcher threads.
 */
package com.seldaro.commerce.paymentgateway.provider

import com.seldaro.commerce.paymentgateway.refund.RefundRequest
import com.seldaro.commerce.paymentgateway.refund.RefundResult
import com.seldaro.commerce.paymentgateway.split.SplitPayment
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * PhonePe payment provider for SeldaroCommerce.
 *
 * @param serverBaseUrl Base URL of the backend server.
 */
public class PhonePeProvider(
    private val serverBaseUrl: String,
) : PaymentProvider {

    override val name: String = "PhonePe"

    /**
     * With a SupervisorJob, a failing child does not cancel sibling operations or the scope
     * itself. Uncaught exceptions from a launched operation are delivered to the SeldaroScope
     * handler tagged with TAG instead of reaching onResult.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * Returns before any work happens; splits may be null and is passed through along with the
     * idempotencyKey untouched.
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
            runCreatePayment(
                amount = amount,
                currency = currency,
                metadata = metadata,
                splits = splits,
                onResult = onResult,
                provider = this@PhonePeProvider,
                idempotencyKey = idempotencyKey,
            )
        }
    }

    /**
     * Only paymentId, amount and the key are forwarded here; currency and metadata play no part in
     * capture.
     */
    override fun capturePayment(
        paymentId: String,
        amount: Long,
        idempotencyKey: String,
        onResult: (PaymentResult) -> Unit,
    ) {
        scope.launch {
            runCapturePayment(
                paymentId = paymentId,
                amount = amount,
                onResult = onResult,
                provider = this@PhonePeProvider,
                idempotencyKey = idempotencyKey,
            )
        }
    }

    override fun refund(
        request: RefundRequest,
        idempotencyKey: String,
        onResult: (RefundResult) -> Unit,
    ) {
        scope.launch {
            runRefund(
                request = request,
                onResult = onResult,
                provider = this@PhonePeProvider,
                idempotencyKey = idempotencyKey,
            )
        }
    }

    /**
     * The lookup carries no idempotency key; runGetPayment gets just the id, callback and
     * provider.
     */
    override fun getPayment(paymentId: String, onResult: (PaymentResult) -> Unit) {
        scope.launch {
            runGetPayment(
                onResult = onResult,
                provider = this@PhonePeProvider,
                paymentId = paymentId,
            )
        }
    }

    internal companion object {
        private const val TAG = "PhonePeProvider"
    }
}
