/*
 * Serializable capture request pairing a payment id with a required, non-null amount.
 */
package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RazorpayCaptureRequest(@SerialName("paymentId") val paymentId: String, @SerialName("amount") val amount: Long)
