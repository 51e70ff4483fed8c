package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for a Stripe refund.
 */
@Serializable
data class StripeRefundRequest(
    /** Stripe PaymentIntent ID. */
    @SerialName("paymentIntentId")
    val paymentIntentId: String,
    /** Refund amount; omitted from the payload when null. */
    @SerialName("amount")
    val amount: Long? = null,
    /** Optional reason. */
    @SerialName("reason")
    val reason: String = "",
    @SerialName("metadata")
    val metadata: Map<String, String> = emptyMap()
)
