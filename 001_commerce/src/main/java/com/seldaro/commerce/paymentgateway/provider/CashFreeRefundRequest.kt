/*
 * Serializable refund request body naming a payment, with an optional amount, an empty default
 * reason and string metadata.
 */
package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under Json's default settings, fields left at their defaults, such as a null amount, are omitted
 * from encoded output.
 */
@Serializable
data class CashFreeRefundRequest(
    @SerialName("paymentId")
    val paymentId: String,
    @SerialName("amount")
    val amount: Long? = null,
    @SerialName("reason")
    val reason: String = "",
    @SerialName("metadata")
    val metadata: Map<String, String> = emptyMap()
)
