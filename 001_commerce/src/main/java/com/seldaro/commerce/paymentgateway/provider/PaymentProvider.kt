/*
 * Contract for a payment backend to create, capture, refund and look up payments, each reporting
 * its outcome through an onResult callback instead of a return value.
 */
package com.seldaro.commerce.paymentgateway.provider

import com.seldaro.commerce.paymentgateway.refund.RefundRequest
import com.seldaro.commerce.paymentgateway.refund.RefundResult
import com.seldaro.commerce.paymentgateway.split.SplitPayment

interface PaymentProvider {
    val name: String
    /**
     * Amount is a Long, matching Payment.amount; splits defaults to null and metadata to an empty
     * map.
     */
    fun createPayment(
        amount: Long,
        currency: String,
        metadata: Map<String, String> = emptyMap(),
        splits: SplitPayment? = null,
        idempotencyKey: String = "",
        onResult: (PaymentResult) -> Unit,
    )

    fun capturePayment(
        paymentId: String,
        amount: Long,
        idempotencyKey: String = "",
        onResult: (PaymentResult) -> Unit,
    )

    fun refund(
        request: RefundRequest,
        idempotencyKey: String = "",
        onResult: (RefundResult) -> Unit,
    )

    fun getPayment(
        paymentId: String,
        onResult: (PaymentResult) -> Unit,
    )
}
