package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to capture a Stripe payment intent for the given amount.
 */
@Serializable
data class StripeCaptureRequest(
    @SerialName("paymentIntentId")
    val paymentIntentId: String,
    @SerialName("amount")
    val amount: Long
)
