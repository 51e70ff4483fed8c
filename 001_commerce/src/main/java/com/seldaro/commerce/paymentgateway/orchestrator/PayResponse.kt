/*
 * Carries one payment outcome together with the gateway that handled it and whether failover
 * occurred, serialized under JSON keys that differ from the property names.
 */
package com.seldaro.commerce.paymentgateway.orchestrator

import com.seldaro.commerce.paymentgateway.provider.PaymentResult
import com.seldaro.core.feature.payment.gateways.PaymentGateway
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, absent failover keys fall back to false and null.
 */
@Serializable
data class PayResponse(
    @SerialName("result")
    val paymentResult: PaymentResult,
    @SerialName("gatewayUsed")
    val gateway: PaymentGateway,
    @SerialName("failoverAttempted")
    val isFailover: Boolean = false,
    @SerialName("failoverFrom")
    val originalGateway: PaymentGateway? = null,
)
