/*
 * Serializable request body for creating a payment, where only amount and currency are required
 * and test mode stays on unless explicitly set false.
 */
package com.seldaro.commerce.paymentgateway.provider

import com.seldaro.commerce.paymentgateway.split.SplitPayment
import kotlinx.serialization.Serializable

@Serializable
data class CashFreeCreateRequest(
    val amount: Long,
    val currency: String,
    val metadata: Map<String, String> = emptyMap(),
    val isTestMode: Boolean = true,
    val splits: SplitPayment? = null
)
