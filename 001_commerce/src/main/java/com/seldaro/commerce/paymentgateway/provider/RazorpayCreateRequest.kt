/*
 * Holds the serializable body for creating a Razorpay payment: an amount, a currency, string
 * metadata, a test-mode flag and an optional split.
 */
package com.seldaro.commerce.paymentgateway.provider

import com.seldaro.commerce.paymentgateway.split.SplitPayment
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoded, missing metadata, isTestMode and splits keys fall back to an empty map, true and
 * null, so a request stays in test mode unless it says otherwise.
 */
@Serializable
data class RazorpayCreateRequest(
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
