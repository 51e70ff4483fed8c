/*
 * Holds the inputs for one payment as a serializable value: business, store, amount, currency (INR
 * by default), metadata, optional split and gateway choice, and an idempotency key.
 */
package com.seldaro.commerce.paymentgateway.orchestrator

import com.seldaro.commerce.paymentgateway.split.SplitPayment
import com.seldaro.core.feature.payment.gateways.PaymentGateway
import kotlinx.serialization.Serializable

/**
 * Only businessId and amount have no defaults, so they are the only fields a caller or a decoded
 * payload must supply.
 */
@Serializable
public data class PayRequest(
    val businessId: String,
    val storeId: String = "",
    val amount: Long,
    val currency: String = "INR",
    val metadata: Map<String, String> = emptyMap(),
    val splits: SplitPayment? = null,
    val preferredGateway: PaymentGateway? = null,
    val idempotencyKey: String = "",
)
