/*
 * Exercises the shared PaymentOrchestrator: failover from a gateway that is down, capture, status
 * lookup and refunds. It also covers routing health through the shared FailoverRouter from
 * SeldaroKoin. Providers are registered in init from the backend's base URL. Tests that swap in a
 * broken Stripe provider put all providers back in finally, because the orchestrator outlives each
 * test. SplitCalculator and PaymentConfig are tested alone, with no network.
 */
package com.seldaro.commerce.paymentgateway

import com.seldaro.commerce.TestStart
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
import com.seldaro.commerce.paymentgateway.refund.RefundStatus
import com.seldaro.commerce.paymentgateway.split.SplitCalculator
import com.seldaro.commerce.paymentgateway.split.SplitItem
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.payment.gateways.PaymentGateway
import com.seldaro.commerce.awaitCallback
import com.seldaro.example.start.registerPaymentProviders
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject

class PaymentGatewayJobTest {
    /**
     * Initializers run in source order, so setup happens before the orchestrator and router are
     * fetched and before init registers providers at base.
     */
    private val base = TestStart.ensure().baseUrl
    private val orchestrator = PaymentOrchestrator.shared()
    private val router = SeldaroKoin.get<FailoverRouter>()

    init { registerPaymentProviders(base) }

    /**
     * Pays for business-1 with a preferred gateway; the response says which gateway actually took
     * the payment.
     */
    private suspend fun pay(amount: Long, gateway: PaymentGateway) =
        awaitCallback<PayResponse> { orchestrator.pay(PayRequest(businessId = "business-1", amount = amount, preferredGateway = gateway), it) }

    @Test
    fun `a payment fails over from a gateway that is down, then is captured, looked up and refunded`() = runBlocking {
        // Under StubBackend routing, a path that does not start with api/ gets 404. Each Stripe
        // call therefore fails outright, a definite failure that allows failover.
        orchestrator.registerProvider(PaymentGateway.STRIPE, StripeProvider("$base/outage"))
        // finally restores the working providers even if the payment throws, so later tests see a
        // working Stripe.
        val paid = try { pay(5_000, PaymentGateway.STRIPE) } finally { registerPaymentProviders(base) }
        assertNull(paid.paymentResult.error)
        assertTrue(paid.isFailover)
        assertEquals(PaymentGateway.STRIPE, paid.originalGateway)
        assertTrue(paid.gateway != PaymentGateway.STRIPE)
        // The failed attempt counts against Stripe's health in the shared router.
        assertTrue(router.getHealth(PaymentGateway.STRIPE)!!.consecutiveFailures >= 1)

        val id = paid.paymentResult.paymentId
        // Capture, refund and lookup go to the gateway that actually took the payment, not the
        // preferred one.
        assertEquals("captured", awaitCallback<PayResponse> { orchestrator.capture(id, 5_000, paid.gateway, it) }.paymentResult.status)
        val refund = awaitCallback<RefundResult> { orchestrator.refund(RefundRequest(id), paid.gateway, it) }
        // With only the id given, the refund covers all 5_000 captured, and the status afterwards
        // reads refunded.
        assertEquals(RefundStatus.PROCESSED to 5_000L, refund.status to refund.amount)
        assertEquals("refunded", awaitCallback<PaymentResult> { orchestrator.getStatus(id, paid.gateway, it) }.status)
        Unit
    }

    @Test
    fun `refunds go in part and in full, never past what was captured`() = runBlocking {
        // 10_000 is authorized but only 8_000 captured, so refunds are capped at 8_000.
        val id = pay(10_000, PaymentGateway.RAZORPAY).paymentResult.paymentId
        awaitCallback<PayResponse> { orchestrator.capture(id, 8_000, PaymentGateway.RAZORPAY, it) }

        assertEquals(3_000L, awaitCallback<RefundResult> { RefundManager.partialRefund(id, 3_000, "damaged", it) }.amount)
        // 3_000 is already refunded, leaving 5_000, so 6_000 is refused.
        val tooMuch = awaitCallback<RefundResult> { RefundManager.partialRefund(id, 6_000, onResult = it) }
        assertEquals(RefundStatus.FAILED, tooMuch.status)
        // Going past the cap is a definite failure, not an ambiguous outcome.
        assertFalse(tooMuch.ambiguous)
        // fullRefund takes what remains: 8_000 captured minus 3_000 refunded gives 5_000.
        assertEquals(5_000L, awaitCallback<RefundResult> { RefundManager.fullRefund(id, onResult = it) }.amount)
        // Nothing is left, so a second full refund fails.
        assertEquals(RefundStatus.FAILED, awaitCallback<RefundResult> { RefundManager.fullRefund(id, onResult = it) }.status)
    }

    @Test
    fun `capture is refused for an unknown payment and past the authorized amount`() = runBlocking {
        // An unknown payment fails through the result's error, not by throwing.
        assertNotNull(awaitCallback<PayResponse> { orchestrator.capture("no-such", 100, PaymentGateway.PHONEPE, it) }.paymentResult.error)
        val id = pay(1_000, PaymentGateway.PHONEPE).paymentResult.paymentId
        // 1_001 is one more than the 1_000 authorized.
        assertNotNull(awaitCallback<PayResponse> { orchestrator.capture(id, 1_001, PaymentGateway.PHONEPE, it) }.paymentResult.error)
        // The refused capture leaves the payment authorized.
        assertEquals("authorized", awaitCallback<PaymentResult> { orchestrator.getStatus(id, PaymentGateway.PHONEPE, it) }.status)
        // A split payment goes through PhonePe carrying its split.
        val split = SplitCalculator.calculate(listOf(SplitItem("a", 1_000), SplitItem("b", 500)))
        val splitPaid = awaitCallback<PayResponse> { orchestrator.pay(PayRequest(businessId = "business-1", amount = split.totalAmount, splits = split, preferredGateway = PaymentGateway.PHONEPE), it) }
        assertEquals(PaymentGateway.PHONEPE, splitPaid.gateway)
        // Reads the backend's stored PhonePe record to show that the split went in the request
        // body as a JSON object under splits.
        assertTrue(TestStart.backend.table("payments/phonepe")[splitPaid.paymentResult.paymentId]?.get("splits") is JsonObject)
    }

    @Test
    fun `an ambiguous outcome is not failed over`() = runBlocking {
        // Port 1 on loopback is not expected to answer, so the result cannot be known. A payment
        // that may have gone through must stay on its gateway rather than be retried elsewhere.
        orchestrator.registerProvider(PaymentGateway.STRIPE, StripeProvider("http://127.0.0.1:1"))
        val paid = try { pay(2_000, PaymentGateway.STRIPE) } finally { registerPaymentProviders(base) }
        assertTrue(paid.paymentResult.ambiguous)
        assertEquals(PaymentGateway.STRIPE, paid.gateway)
        assertFalse(paid.isFailover)
    }

    @Test
    fun `five failures open a gateway's circuit and routing skips it`() {
        // Five recorded failures open CASHFREE's circuit in the shared router.
        repeat(5) { router.recordOutcome(PaymentGateway.CASHFREE, false) }
        try {
            // With CASHFREE skipped, selection falls to the fallback list; the pair's first item
            // is the chosen gateway.
            assertEquals(PaymentGateway.PHONEPE, router.selectProvider(PaymentGateway.CASHFREE, listOf(PaymentGateway.PHONEPE))!!.first)
            // With no fallbacks given, there is nothing to route to.
            assertNull(router.selectProvider(PaymentGateway.CASHFREE))
        } finally {
            // Recording a success puts CASHFREE back in use, since later tests share this router.
            router.recordOutcome(PaymentGateway.CASHFREE, true)
        }
    }

    @Test
    fun `a checkout is split by seller with commission per seller, in one currency`() {
        // Items are grouped by seller in first-seen order, so a's 1_000 and 500 make 1_500.
        val split = SplitCalculator.calculate(listOf(SplitItem("a", 1_000), SplitItem("b", 1_005), SplitItem("a", 500)))
        assertEquals(2_505L, split.totalAmount)
        // Commission is 10% of each seller's total: 1_500 gives 150, and 1_005 gives 100.5, which
        // comes out as 101.
        assertEquals(listOf(Triple("a", 1_500L, 150L), Triple("b", 1_005L, 101L)), split.splits.map { Triple(it.sellerId, it.amount, it.commission) })
        // Items in two currencies are rejected with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { SplitCalculator.calculate(listOf(SplitItem("a", 1, "INR"), SplitItem("b", 1, "USD"))) }
    }

    @Test
    fun `test keys are told by their prefix, whatever the case, and short keys never count`() {
        // The test prefix counts whatever its case, as rzp_test_ and SK_TEST_ show. A live key
        // does not count, and neither does TEST-1234.
        assertTrue(PaymentConfig.detectTestMode("rzp_test_abc123"))
        assertTrue(PaymentConfig.detectTestMode("SK_TEST_51abc"))
        assertFalse(PaymentConfig.detectTestMode("sk_live_51abc"))
        assertFalse(PaymentConfig.detectTestMode("TEST-1234"))
    }
}
