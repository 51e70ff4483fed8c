package com.seldaro.commerce.paymentgateway.provider

import com.seldaro.commerce.paymentgateway.split.SplitPayment
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitting isTestMode builds a test-mode request; metadata defaults to an empty map, splits to
 * null.
 */
@Serializable
data class PhonePeCreateRequest(
    @SerialName("amount")
    val amount: Long,
    @SerialName("currency")
    val currency: String,
    @SerialName("metadata")
    val metadata: Map<String, String> = emptyMap(),
    @SerialName("isTestMode")
    val isTestMode: Boolean = true,
    @SerialName("splits")
    val splits: SplitPayment? = null
)
