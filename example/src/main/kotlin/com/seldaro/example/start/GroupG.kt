package com.seldaro.example.start

import com.seldaro.commerce.di.clearOnTenantSwitch
import com.seldaro.commerce.feature.commission.handler.CommissionHandler
import com.seldaro.commerce.feature.commission.network.CommissionNetwork
import com.seldaro.commerce.feature.commission.network.ICommissionNetwork
import com.seldaro.commerce.feature.commission.repository.CommissionRepository
import com.seldaro.commerce.feature.commission.repository.ICommissionRepository
import com.seldaro.commerce.feature.order.repository.IOrderRepository
import com.seldaro.commerce.feature.order.repository.OrderRepository
import com.seldaro.commerce.feature.payment.config.network.IPaymentGatewayConfigNetwork
import com.seldaro.commerce.feature.payment.config.network.PaymentGatewayConfigNetwork
import com.seldaro.commerce.feature.payment.handler.PaymentHandler
import com.seldaro.commerce.feature.payment.network.IPaymentNetwork
import com.seldaro.commerce.feature.payment.network.PaymentNetwork
import com.seldaro.commerce.feature.payment.repository.PaymentRepository
import com.seldaro.commerce.feature.payout.handler.PayoutHandler
import com.seldaro.commerce.feature.payout.network.IPayoutNetwork
import com.seldaro.commerce.feature.payout.network.PayoutNetwork
import com.seldaro.commerce.feature.payout.repository.PayoutRepository
import com.seldaro.commerce.paymentgateway.config.PaymentConfig
import com.seldaro.commerce.paymentgateway.orchestrator.FailoverRouter
import com.seldaro.commerce.paymentgateway.orchestrator.PaymentOrchestrator
import com.seldaro.commerce.paymentgateway.provider.CashFreeProvider
import com.seldaro.commerce.paymentgateway.provider.PhonePeProvider
import com.seldaro.commerce.paymentgateway.provider.RazorpayProvider
import com.seldaro.commerce.paymentgateway.provider.StripeProvider
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.payment.gateways.PaymentGateway
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/** Group G (payments), registered the way `di/PaymentModule.kt` does until that module is in. */
val groupGModule: Module = module {
    single { PaymentHandler() }
    single { PaymentRepository().clearOnTenantSwitch { clear() } }
    single { PaymentNetwork() } bind IPaymentNetwork::class
    single { PaymentGatewayConfigNetwork() } bind IPaymentGatewayConfigNetwork::class

    single { PayoutHandler() }
    single { PayoutNetwork() } bind IPayoutNetwork::class
    single { PayoutRepository().clearOnTenantSwitch { clear() } }

    single { CommissionHandler() }
    single { CommissionNetwork() } bind ICommissionNetwork::class
    single { CommissionRepository().clearOnTenantSwitch { clear() } } bind ICommissionRepository::class

    single { FailoverRouter() }
    single { PaymentOrchestrator() }
}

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
    PaymentConfig.activeProvider = razorpay
}
