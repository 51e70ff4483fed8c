/*
 * Registers four payment providers with the shared orchestrator, all built on the same base URL,
 * and makes the Razorpay one the active provider in PaymentConfig. When no baseUrl is passed, it
 * is read from the configuration at call time, not at load time.
 */
package com.seldaro.example.start

import com.seldaro.commerce.paymentgateway.config.PaymentConfig
import com.seldaro.commerce.paymentgateway.orchestrator.PaymentOrchestrator
import com.seldaro.commerce.paymentgateway.provider.CashFreeProvider
import com.seldaro.commerce.paymentgateway.provider.PhonePeProvider
import com.seldaro.commerce.paymentgateway.provider.RazorpayProvider
import com.seldaro.commerce.paymentgateway.provider.StripeProvider
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.payment.gateways.PaymentGateway

/**
 * The app's part: the providers the orchestrator routes through, each posting to the backend's
 * `/api/payments/<provider>/` routes; Razorpay is the one [PaymentConfig] refunds through.
 */
fun registerPaymentProviders(baseUrl: String = SeldaroConfig.shared().resolvedBaseUrl()) {
    val orchestrator = PaymentOrchestrator.shared()
    val razorpay = RazorpayProvider(baseUrl)
    orchestrator.registerProvider(PaymentGateway.STRIPE, StripeProvider(baseUrl))
    orchestrator.registerProvider(PaymentGateway.RAZORPAY, razorpay)
    orchestrator.registerProvider(PaymentGateway.CASHFREE, CashFreeProvider(baseUrl))
    orchestrator.registerProvider(PaymentGateway.PHONEPE, PhonePeProvider(baseUrl))
    // The active provider is the same instance registered for RAZORPAY, so both routes use one
    // object.
    PaymentConfig.activeProvider = razorpay
}
