/*
 * Bodies for creating a payment and for looking payments up, each answer wrapping a status, a
 * message and a Payment payload.
 */
package com.seldaro.core.feature.payment.network

import com.seldaro.core.feature.payment.model.Payment
import kotlinx.serialization.Serializable

/**
 * The gateway goes as a string in paymentGateway. created is a Long, and idempotencyKey is a plain
 * string the caller fills.
 */
@Serializable
data class CreatePaymentRequest(
    val created: Long = 0L,
    val mobile: String = "",
    val store: String = "",
    val user: String = "",
    val business: String = "",
    val bannerBusinessId: String = "",
    val addressId: String = "",
    val pricingId: String = "",
    val deviceId: String = "",
    val paymentGateway: String = "",
    val type: String = "",
    val idempotencyKey: String = "",
)

@Serializable
data class CreatePaymentResponse(val status: String = "", val message: String = "", val payload: Payment? = null)

/**
 * Looks payments up by id.
 */
@Serializable
data class RetrievePaymentRequest(val id: String = "")

/**
 * Retrieve answers with a nullable list.
 */
@Serializable
data class RetrievePaymentResponse(val status: String = "", val message: String = "", val payload: List<Payment>? = null)

/**
 * Find answers with a single payment.
 */
@Serializable
data class FindPaymentResponse(val status: String = "", val message: String = "", val payload: Payment? = null)
