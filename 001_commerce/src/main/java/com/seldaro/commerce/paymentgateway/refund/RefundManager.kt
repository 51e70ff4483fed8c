/*
 * Routes refund requests to the provider currently set in PaymentConfig and reports the outcome
 * through a callback; the full and partial helpers only build a RefundRequest and delegate to
 * refund.
 */
package com.seldaro.commerce.paymentgateway.refund

import com.seldaro.commerce.paymentgateway.config.PaymentConfig
import com.seldaro.core.network.IdempotencyKey

/**
 * Entry point for initiating refunds via the configured provider.
 */
object RefundManager {

    fun refund(request: RefundRequest, onResult: (RefundResult) -> Unit) {
        // Without an active provider, onResult receives a FAILED result at once and no provider
        // call is made.
        val provider = PaymentConfig.activeProvider
            ?: return onResult(RefundResult(paymentId = request.paymentId, status = RefundStatus.FAILED, error = "No payment provider configured"))

        val idempotencyKey = IdempotencyKey.forRequest("refund", request, paymentId = request.paymentId)
        provider.refund(request, idempotencyKey, onResult)
    }

    /** Convenience: full refund with no partial amount */
    fun fullRefund(paymentId: String, reason: String = "", onResult: (RefundResult) -> Unit) {
        // Leaving amount null marks the request as a full refund.
        refund(RefundRequest(paymentId = paymentId, reason = reason), onResult)
    }

    /** Convenience: partial refund */
    fun partialRefund(paymentId: String, amount: Long, reason: String = "", onResult: (RefundResult) -> Unit) {
        refund(RefundRequest(paymentId = paymentId, amount = amount, reason = reason), onResult)
    }
}
