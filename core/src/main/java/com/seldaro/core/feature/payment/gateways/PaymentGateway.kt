package com.seldaro.core.feature.payment.gateways

import kotlinx.serialization.Serializable

/** The payment gateways a payment can be routed through; the name is sent as the gateway tag. */
@Serializable
enum class PaymentGateway { STRIPE, RAZORPAY, CASHFREE, PHONEPE }
