package com.seldaro.core.feature.payment.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What the Razorpay checkout hands back on success. */
@Serializable
data class RazorpayPayment(
    @SerialName("razorpay_payment_id") val paymentId: String = "",
    @SerialName("razorpay_order_id") val orderId: String = "",
    @SerialName("razorpay_signature") val signature: String = "",
)
