/*
 * Defines a payment-creation request body that kotlinx.serialization encodes under fixed keys.
 */
package com.seldaro.commerce.paymentgateway.provider

import com.seldaro.commerce.paymentgateway.split.SplitPayment
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Test mode defaults to on; default-valued fields are left out of output unless the Json instance
 * sets encodeDefaults.
 */
@Serializable
data class StripeCreateRequest(
    @SerialName("amount")
    val amount: Long,
    @SerialName("currency")
    val currency: String,
    @SerialName("metadata")
    val metadata: Map<String, String> = emptyMap(),
    @SerialName("isTestMode")
    val isTestMode: Boolean = true,
    @SerialName("splits")
    val splits: SplitPayment? = null,
)
