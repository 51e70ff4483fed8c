/*
 * Serializable refund outcome: every field has a default, so decoding tolerates missing keys,
 * yielding a PENDING result with zero amount and no error.
 */
package com.seldaro.commerce.paymentgateway.refund

import kotlinx.serialization.Serializable

@Serializable
data class RefundResult(
    val refundId: String = "",
    val paymentId: String = "",
    val status: RefundStatus = RefundStatus.PENDING,
    val amount: Long = 0,
    val currency: String = "",
    val error: String? = null,
    val ambiguous: Boolean = false,
)
