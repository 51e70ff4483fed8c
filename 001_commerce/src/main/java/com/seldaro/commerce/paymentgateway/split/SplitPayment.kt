package com.seldaro.commerce.paymentgateway.split

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── Revenue Split ─────────────────────────────────────────────────────────────

@Serializable
public data class SplitPayment(
    @SerialName("totalAmount")
    val totalAmount: Long,
    @SerialName("currency")
    val currency: String,
    @SerialName("splits")
    val splits: List<PaymentSplit>,
    @SerialName("platformCommissionPercent")
    val platformCommissionPercent: Double = 10.0,
)
