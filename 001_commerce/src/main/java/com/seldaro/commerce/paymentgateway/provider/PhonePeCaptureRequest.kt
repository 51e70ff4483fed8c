/*
 * Serializable request body carrying a payment id and Long amount, with JSON keys matching the
 * property names.
 */
package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhonePeCaptureRequest(
    @SerialName("paymentId")
    val paymentId: String,
    @SerialName("amount")
    val amount: Long
)
