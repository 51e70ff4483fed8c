package com.seldaro.example.start

import com.seldaro.commerce.feature.commission.handler.CommissionHandler
import com.seldaro.commerce.feature.commission.network.CommissionNetwork
import com.seldaro.commerce.feature.order.repository.IOrderRepository
import com.seldaro.commerce.feature.payment.viewModel.PaymentViewModel
import com.seldaro.commerce.feature.payout.handler.PayoutHandler
import com.seldaro.commerce.feature.payout.network.PayoutNetwork
import com.seldaro.commerce.paymentgateway.config.PaymentConfig
import com.seldaro.commerce.paymentgateway.orchestrator.FailoverRouter
import com.seldaro.commerce.paymentgateway.orchestrator.PayRequest
import com.seldaro.commerce.paymentgateway.orchestrator.PayResponse
import com.seldaro.commerce.paymentgateway.orchestrator.PaymentOrchestrator
import com.seldaro.commerce.paymentgateway.provider.PaymentResult
import com.seldaro.commerce.paymentgateway.provider.StripeProvider
import com.seldaro.commerce.paymentgateway.refund.RefundManager
import com.seldaro.commerce.paymentgateway.refund.RefundRequest
import com.seldaro.commerce.paymentgateway.refund.RefundResult
import com.seldaro.commerce.paymentgateway.split.SplitCalculator
import com.seldaro.commerce.paymentgateway.split.SplitItem
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.commission.network.CreateCommissionEarningRequest
import com.seldaro.core.feature.commission.network.CreateCommissionRuleRequest
import com.seldaro.core.feature.commission.network.CreatePayoutRequest
import com.seldaro.core.feature.commission.network.RetrieveCommissionEarningsRequest
import com.seldaro.core.feature.commission.network.RetrievePayoutsRequest
import com.seldaro.core.feature.commission.network.UpdateEarningStatusRequest
import com.seldaro.core.feature.commission.network.UpdatePayoutStatusRequest
import com.seldaro.core.feature.order.model.Order
import com.seldaro.core.feature.payment.gateways.PaymentGateway
import com.seldaro.core.feature.payment.model.Payment
import com.seldaro.core.feature.payout.network.CreatePayoutAccountRequest
import com.seldaro.core.feature.payout.network.CreatePayoutBatchRequest
import com.seldaro.core.feature.payout.network.CreatePayoutScheduleRequest
import com.seldaro.core.feature.payout.network.PayoutAccountActionResponse
import com.seldaro.core.feature.payout.network.PayoutAccountListResponse
import com.seldaro.core.feature.payout.network.PayoutBatchActionResponse
import com.seldaro.core.feature.payout.network.PayoutBatchListResponse
import com.seldaro.core.feature.payout.network.PayoutScheduleActionResponse
import com.seldaro.core.feature.payout.network.RetrievePayoutAccountRequest
import com.seldaro.core.feature.payout.network.RetrievePayoutBatchRequest
import com.seldaro.core.feature.payout.network.RetrievePayoutScheduleRequest
import com.seldaro.core.feature.payout.network.UpdatePayoutAccountRequest
import com.seldaro.core.feature.payout.network.UpdatePayoutBatchRequest
import com.seldaro.core.feature.payout.network.UpdatePayoutScheduleRequest
import com.seldaro.core.navigation.NavArgs
import com.seldaro.example.awaitCallback

/** A short run of group G's jobs against the backend stand-in. */
suspend fun runGroupGJobs() {
    registerPaymentProviders()
    val orchestrator = PaymentOrchestrator.shared()
    val base = SeldaroConfig.shared().resolvedBaseUrl()

    // Pay with failover: Stripe's routes are down (a path the backend does not serve).
    orchestrator.registerProvider(PaymentGateway.STRIPE, StripeProvider("$base/outage"))
    val split = SplitCalculator.calculate(listOf(SplitItem("seller-a", 60_000), SplitItem("seller-b", 40_000), SplitItem("seller-a", 5_000)))
    println("G split: $split")
    val paid = awaitCallback<PayResponse> {
        orchestrator.pay(PayRequest(businessId = "business-1", amount = split.totalAmount, splits = split, preferredGateway = PaymentGateway.STRIPE), it)
    }
    println("G pay: $paid")
    println("G stripe health: ${SeldaroKoin.get<FailoverRouter>().getHealth(PaymentGateway.STRIPE)?.consecutiveFailures} failure(s)")
    orchestrator.registerProvider(PaymentGateway.STRIPE, StripeProvider(base))

    val id = paid.paymentResult.paymentId
    println("G capture: ${awaitCallback<PayResponse> { orchestrator.capture(id, split.totalAmount, paid.gateway, it) }}")
    println("G status: ${awaitCallback<PaymentResult> { orchestrator.getStatus(id, paid.gateway, it) }}")
    println("G refund 20000: ${awaitCallback<RefundResult> { orchestrator.refund(RefundRequest(id, amount = 20_000), paid.gateway, it) }}")
    println("G partial refund 5000: ${awaitCallback<RefundResult> { RefundManager.partialRefund(id, 5_000, "damaged", it) }}")
    println("G full refund of the rest: ${awaitCallback<RefundResult> { RefundManager.fullRefund(id, "returned", it) }}")
    println("G refund again: ${awaitCallback<RefundResult> { RefundManager.fullRefund(id, "returned", it) }}")
    println("G status: ${awaitCallback<PaymentResult> { orchestrator.getStatus(id, paid.gateway, it) }}")

    for (key in listOf("rzp_test_abc123", "sk_live_51Habc", "TEST-1234", "TEST-12345")) {
        println("G test key $key: ${PaymentConfig.detectTestMode(key)}")
    }

    // Payments: an order in the order repository gives the address and pricing of its payment.
    SeldaroKoin.get<IOrderRepository>().emitAllOrder(listOf(Order(id = "order-1", addressId = "address-7", pricingId = "pricing-3")))
    val payments = PaymentViewModel()
    val created = awaitCallback<Payment?> { payments.create(NavArgs(orderId = "order-1"), it) }
    println("G payment create: $created")
    println("G payment find: ${awaitCallback<Payment?> { payments.find(created?.id ?: "", it) }}")
    println("G payment find unknown id: ${awaitCallback<Payment?> { payments.find("no-such-payment", it) }}")

    // Payouts: seller accounts, a schedule and a batch of what seller-a is owed from the split.
    val payouts = PayoutNetwork.shared()
    val repository = PayoutHandler.shared().repository
    val business = "business-1"
    val accountA = awaitCallback<PayoutAccountActionResponse> { payouts.createAccount(CreatePayoutAccountRequest(business, "seller-a", "000111"), it) }.payload!!
    val accountB = awaitCallback<PayoutAccountActionResponse> { payouts.createAccount(CreatePayoutAccountRequest(business, "seller-b", "000222"), it) }.payload!!
    println("G payout account update: ${awaitCallback<PayoutAccountActionResponse> { payouts.updateAccount(UpdatePayoutAccountRequest(accountA.id, business, "000333"), it) }.payload}")
    println("G payout account delete: ${awaitCallback<PayoutAccountActionResponse> { payouts.deleteAccount(RetrievePayoutAccountRequest(accountB.id, business), it) }.payload}")
    repository.emitAccounts(awaitCallback<PayoutAccountListResponse> { payouts.listAccounts(RetrievePayoutAccountRequest(businessId = business), it) }.payload.orEmpty())
    println("G payout accounts: ${repository.accounts.value}")
    println("G payout deleted account: ${payouts.retrieveAccountAsync(RetrievePayoutAccountRequest(accountB.id, business)).exceptionOrNull()}")

    val schedule = awaitCallback<PayoutScheduleActionResponse> { payouts.createSchedule(CreatePayoutScheduleRequest(business, "seller-a", "WEEKLY"), it) }.payload!!
    awaitCallback<PayoutScheduleActionResponse> { payouts.updateSchedule(UpdatePayoutScheduleRequest(schedule.id, business, "MONTHLY"), it) }
    repository.emitSchedule(awaitCallback<PayoutScheduleActionResponse> { payouts.retrieveSchedule(RetrievePayoutScheduleRequest(schedule.id, business), it) }.payload!!)
    println("G payout schedule: ${repository.schedule.value}")

    val owed = split.splits.first { it.sellerId == "seller-a" }.let { it.amount - it.commission }
    val batch = awaitCallback<PayoutBatchActionResponse> { payouts.createBatch(CreatePayoutBatchRequest(business, accountA.id, owed, "PENDING"), it) }.payload!!
    awaitCallback<PayoutBatchActionResponse> { payouts.updateBatch(UpdatePayoutBatchRequest(batch.id, business, "PAID"), it) }
    repository.emitBatches(awaitCallback<PayoutBatchListResponse> { payouts.listBatches(RetrievePayoutBatchRequest(businessId = business), it) }.payload.orEmpty())
    println("G payout batches: ${repository.batches.value}")

    // Commissions: a rule, the commission on two orders, an earning and a payout moved through
    // the states the handler allows.
    val commissions = CommissionNetwork.shared()
    val handler = CommissionHandler.shared()
    val rule = commissions.createRuleAsync(CreateCommissionRuleRequest(business, "PERCENTAGE", 5.0, 500.0)).getOrThrow().payload!!
    for (orderAmount in listOf(1_200.0, 300.0)) {
        println("G commission on $orderAmount: ${handler.calculateCommission(orderAmount, rule.ruleType, rule.rate, rule.minOrderValue)}")
    }
    var earning = commissions.createEarningAsync(CreateCommissionEarningRequest(business, "seller-a", "order-1", 1_200.0,
        handler.calculateCommission(1_200.0, rule.ruleType, rule.rate, rule.minOrderValue), "PENDING")).getOrThrow().payload!!
    for (to in listOf("PAID", "APPROVED", "PAID", "APPROVED")) {
        if (!handler.isValidEarningTransition(earning.status, to)) { println("G earning ${earning.status} -> $to: refused"); continue }
        earning = commissions.updateEarningStatusAsync(UpdateEarningStatusRequest(earning.id, business, to)).getOrThrow().payload!!
        println("G earning -> $to: $earning")
    }
    var payout = commissions.createPayoutAsync(CreatePayoutRequest(business, "seller-a", earning.amount, "PENDING")).getOrThrow().payload!!
    for (to in listOf("PROCESSING", "FAILED", "PENDING", "COMPLETED", "PROCESSING", "COMPLETED")) {
        if (!handler.isValidPayoutTransition(payout.status, to)) { println("G payout ${payout.status} -> $to: refused"); continue }
        payout = commissions.updatePayoutStatusAsync(UpdatePayoutStatusRequest(payout.id, business, to)).getOrThrow().payload!!
        println("G payout -> $to")
    }
    handler.repository.emitAllEarnings(commissions.retrieveEarningsAsync(RetrieveCommissionEarningsRequest(business)).getOrThrow().payload.orEmpty())
    handler.repository.emitAllPayouts(commissions.retrievePayoutsAsync(RetrievePayoutsRequest(business)).getOrThrow().payload.orEmpty())
    println("G commission earnings: ${handler.repository.allEarnings.value}")
    println("G commission payouts: ${handler.repository.allPayouts.value}")
}
