package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Refund request for a Razorpay payment.
 *
 * Only paymentId is required; amount, reason and metadata fall back
 * to their defaults when missing from the JSON and are not written
 * when they still hold those defaults.
 */
@Serializable
data class RazorpayRefundRequest(
    @SerialName("paymentId")
    val paymentId:  String,
    @SerialName("amount")
    val amount:     Long?                = null,
    @SerialName("reason")
    val reason:     String               = "",
    @SerialName("metadata")
    val metadata:   Map<String, String>  = emptyMap(),
)
