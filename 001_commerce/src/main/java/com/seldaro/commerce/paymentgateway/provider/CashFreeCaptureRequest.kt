/*
 * Serializable request body that pairs a payment ID with the amount to capture.
 */
package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.Serializable

@Serializable
data class CashFreeCaptureRequest(
    val paymentId: String,
    val amount: Long
)
