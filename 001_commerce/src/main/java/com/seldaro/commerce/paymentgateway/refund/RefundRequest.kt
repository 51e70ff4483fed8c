package com.seldaro.commerce.paymentgateway.refund

import kotlinx.serialization.Serializable

/**
 * Input for initiating a refund.
 *
 * @param paymentId   Original payment transaction ID.
 * @param amount      Amount to refund. Null = full refund.
 * @param currency    Currency of the refund.
 * @param reason      Human-readable reason forwarded to provider.
 * @param metadata    Extra key-value pairs.
 */
@Serializable
data class RefundRequest(
    val paymentId: String,
    val amount: Long? = null,
    val currency: String = "INR",
    val reason: String = "",
    val metadata: Map<String, String> = emptyMap(),
)
