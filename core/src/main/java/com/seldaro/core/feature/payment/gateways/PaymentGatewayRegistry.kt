package com.seldaro.core.feature.payment.gateways

/** The gateway the app has chosen; payments start there unless a caller prefers another. */
object PaymentGatewayRegistry {
    @Volatile
    var activeGateway: PaymentGateway = PaymentGateway.RAZORPAY
}
