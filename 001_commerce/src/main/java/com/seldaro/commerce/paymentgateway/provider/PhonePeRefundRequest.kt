/*
 * Holds a refund request for a payment; only the payment id is required, since amount and reason
 * have defaults.
 */
package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhonePeRefundRequest(
    @SerialName("paymentId")
    val paymentId: String,
    @SerialName("amount")
    val amount: Long? = null,
    @SerialName("reason")
    val reason: String = "",
)
