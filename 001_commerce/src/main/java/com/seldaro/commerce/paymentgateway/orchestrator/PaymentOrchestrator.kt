package com.seldaro.commerce.paymentgateway.orchestrator

import com.seldaro.commerce.paymentgateway.provider.PaymentProvider
import com.seldaro.commerce.paymentgateway.provider.PaymentResult
import com.seldaro.commerce.paymentgateway.refund.RefundRequest
import com.seldaro.commerce.paymentgateway.refund.RefundResult
import com.seldaro.commerce.paymentgateway.refund.RefundStatus
import com.seldaro.core.feature.payment.gateways.PaymentGateway
import com.seldaro.core.feature.payment.gateways.PaymentGatewayRegistry
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import org.koin.mp.KoinPlatform

/**
 * Payment orchestrator with automatic failover.
 *
 * Uses [FailoverRouter] to select the best healthy provider, then delegates
 * to a [PaymentProvider] implementation. If the primary provider fails,
 * automatically retries with the next healthy fallback.
 */
class PaymentOrchestrator(
    private val router: FailoverRouter = KoinPlatform.getKoin().get()
) {

    companion object {
        private const val TAG = "PaymentOrchestrator"

        /**
         * Resolves the Koin-registered instance rather than constructing a new one.
         */
        fun shared(): PaymentOrchestrator = KoinPlatform.getKoin().get()
    }

    /**
     * Create a payment, automatically routing through the best available gateway.
     * On failure, fails over to the next healthy gateway in the preference list.
     *
     * The same idempotency key is reused across all failover attempts; when
     * [PayRequest.idempotencyKey] is blank, one is derived from the request.
     */
    fun pay(request: PayRequest, onResult: (PayResponse) -> Unit) {
        // With no explicit preference, routing starts from the registry's active gateway.
        val preferred = request.preferredGateway ?: PaymentGatewayRegistry.activeGateway
        val fallbacks = buildFallbackList(preferred)
        // The key is derived once, before any routing, so every attempt in this call carries the
        // same key. A caller-supplied non-blank key is used as is.
        val idempotencyKey = request.idempotencyKey.ifBlank {
            IdempotencyKey.forRequest("pay", request, scope = request.businessId)
        }

        val selection = router.selectProvider(preferred, fallbacks)
        if (selection == null) {
            onResult(PayResponse(
                paymentResult = PaymentResult(
                    status = "error",
                    error = "No healthy payment gateway available",
                ),
                gateway = preferred
            ))
            return
        }

        val (gateway, provider) = selection
        val originalPreferred = preferred
        // This is true when the router already skipped the preferred gateway on the first
        // selection, so even the first attempt counts as a failover.
        val wasFailoverAttempt = gateway != preferred

        SeldaroLogger.d(TAG, "Routing payment to ${gateway.name} (amount=${request.amount} ${request.currency})")

        // Same idempotency key is reused across failover attempts
        provider.createPayment(
            amount = request.amount,
            currency = request.currency,
            metadata = request.metadata,
            splits = request.splits,
            idempotencyKey = idempotencyKey
        ) { result ->
            if (result != null && result.error == null) {
                // Success — report outcome to router
                router.recordOutcome(gateway, true)
                onResult(PayResponse(
                    paymentResult = result,
                    gateway = gateway,
                    isFailover = wasFailoverAttempt,
                    originalGateway = if (wasFailoverAttempt) originalPreferred else null
                ))
            } else {
                router.recordOutcome(gateway, false)

                // Ambiguous outcome: stop retrying — the gateway may have succeeded.
                if (result != null && result.ambiguous) {
                    SeldaroLogger.w(TAG, "Ambiguous ${gateway.name} outcome — NOT failing over")
                    onResult(PayResponse(
                        paymentResult = result,
                        gateway = gateway,
                        isFailover = wasFailoverAttempt,
                        originalGateway = if (wasFailoverAttempt) originalPreferred else null
                    ))
                    return@createPayment
                }

                // Definite failure — failover to next gateway
                val remainingFallbacks = buildFallbackList(originalPreferred).filter { it != gateway }
                retryWithFallback(request, idempotencyKey, originalPreferred, remainingFallbacks, onResult)
            }
        }
    }

    /**
     * Recursively retry with fallback gateways on failure.
     */
    private fun retryWithFallback(
        request: PayRequest,
        idempotencyKey: String,
        originalPreferred: PaymentGateway,
        remaining: List<PaymentGateway>,
        onResult: (PayResponse) -> Unit
    ) {
        // Once everything is exhausted, the error names the original preferred gateway, not the
        // last one tried.
        if (remaining.isEmpty()) {
            SeldaroLogger.e(TAG,
                "All gateways exhausted for payment of ${request.amount} ${request.currency}")
            onResult(PayResponse(
                paymentResult = PaymentResult(
                    status = "error",
                    error = "All payment gateways failed"
                ),
                gateway = originalPreferred,
                isFailover = true,
                originalGateway = originalPreferred
            ))
            return
        }

        val nextGateway = remaining.first()
        // The empty fallback list pins selection to this one gateway. Null means it is unhealthy,
        // and the router cannot quietly substitute another.
        val selection = router.selectProvider(nextGateway, emptyList())
        if (selection == null) {
            // This gateway unhealthy too — try next
            retryWithFallback(request, idempotencyKey, originalPreferred, remaining.drop(1), onResult)
            return
        }

        val (gateway, provider) = selection
        SeldaroLogger.d(TAG, "Failover: retrying payment with ${gateway.name}")

        // Same idempotency key as the primary attempt
        provider.createPayment(
            amount = request.amount,
            currency = request.currency,
            metadata = request.metadata,
            splits = request.splits,
            idempotencyKey = idempotencyKey
        ) { result ->
            if (result != null && result.error == null) {
                router.recordOutcome(gateway, true)
                onResult(PayResponse(
                    paymentResult = result,
                    gateway = gateway,
                    isFailover = true,
                    originalGateway = originalPreferred
                ))
            } else {
                router.recordOutcome(gateway, false)
                if (result != null && result.ambiguous) {
                    SeldaroLogger.w(TAG, "Ambiguous ${gateway.name} outcome — NOT failing over")
                    onResult(PayResponse(
                        paymentResult = result,
                        gateway = gateway,
                        isFailover = true,
                        originalGateway = originalPreferred
                    ))
                    return@createPayment
                }
                // Each retry drops the head of the list, so the recursion ends after at most one
                // attempt per remaining gateway.
                retryWithFallback(request, idempotencyKey, originalPreferred, remaining.drop(1), onResult)
            }
        }
    }

    /**
     * Capture a payment on a specific gateway.
     */
    fun capture(paymentId: String, amount: Long, gateway: PaymentGateway,
                onResult: (PayResponse) -> Unit) {
        // Capture, refund and status are never rerouted. If the given gateway is unavailable, the
        // caller gets an error result.
        val selection = router.selectProvider(gateway, emptyList())
        if (selection == null) {
            onResult(PayResponse(
                paymentResult = PaymentResult(status = "error", error = "Gateway ${gateway.name} not available"),
                gateway = gateway
            ))
            return
        }

        val (gw, provider) = selection
        // Idempotency key derived from the payment id and amount
        val idempotencyKey = IdempotencyKey.forRequest("capture", "$paymentId:$amount", paymentId)
        provider.capturePayment(paymentId, amount, idempotencyKey) { result ->
            val success = result != null && result.error == null
            router.recordOutcome(gw, success)
            onResult(PayResponse(
                paymentResult = result ?: PaymentResult(status = "error"),
                gateway = gw
            ))
        }
    }

    /**
     * Refund a payment through a specific gateway.
     */
    fun refund(request: RefundRequest, gateway: PaymentGateway,
               onResult: (RefundResult) -> Unit) {
        val selection = router.selectProvider(gateway, emptyList())
        if (selection == null) {
            onResult(RefundResult(
                paymentId = request.paymentId,
                error = "Gateway ${gateway.name} not available",
                status = RefundStatus.FAILED
            ))
            return
        }

        // The provider's callback goes directly to the caller, and no outcome is recorded with the
        // router here.
        val (_, provider) = selection
        // Idempotency key derived from the refund request
        val idempotencyKey = IdempotencyKey.forRequest("refund", request, scope = request.paymentId)
        provider.refund(request, idempotencyKey, onResult)
    }

    /**
     * Get payment status from a specific gateway.
     */
    fun getStatus(paymentId: String, gateway: PaymentGateway,
                  onResult: (PaymentResult) -> Unit) {
        val selection = router.selectProvider(gateway, emptyList())
        if (selection == null) {
            onResult(PaymentResult(
                paymentId = paymentId,
                status = "error",
                error = "Gateway ${gateway.name} not available"
            ))
            return
        }

        val (_, provider) = selection
        provider.getPayment(paymentId, onResult)
    }

    /**
     * Register a payment provider adapter for a gateway.
     */
    fun registerProvider(gateway: PaymentGateway, provider: PaymentProvider) {
        router.registerProvider(gateway, provider)
    }

    /**
     * Build the fallback list: all registered providers except the preferred one.
     */
    private fun buildFallbackList(preferred: PaymentGateway): List<PaymentGateway> =
        router.registeredGateways().filter { it != preferred }
}
