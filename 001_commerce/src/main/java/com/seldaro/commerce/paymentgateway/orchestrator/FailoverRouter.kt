/*
 * Keeps one provider and one breaker per gateway, and returns the first candidate whose breaker
 * admits traffic. Callers register providers, call selectProvider, then report each result through
 * recordOutcome so later selections use the updated health.
 */
package com.seldaro.commerce.paymentgateway.orchestrator

import com.seldaro.commerce.paymentgateway.provider.PaymentProvider
import com.seldaro.core.feature.payment.gateways.PaymentGateway
import com.seldaro.core.log.SeldaroLogger

class FailoverRouter {

    private val healthMap  = mutableMapOf<PaymentGateway, GatewayHealth>()
    private val providerMap = mutableMapOf<PaymentGateway, PaymentProvider>()

    fun registerProvider(gateway: PaymentGateway, provider: PaymentProvider) {
        providerMap[gateway]  = provider
        // getOrPut keeps any existing health record, so registering a gateway again swaps its
        // provider without resetting its breaker.
        healthMap.getOrPut(gateway) { GatewayHealth(gateway) }
    }

    /** Returns the first healthy provider from the [preferred, fallbacks] list. */
    fun selectProvider(
        preferred: PaymentGateway,
        fallbacks: List<PaymentGateway> = emptyList()
    ): Pair<PaymentGateway, PaymentProvider>? {
        val candidates = listOf(preferred) + fallbacks
        for (gateway in candidates) {
            // Gateways with no registered provider are skipped without logging; for example, an
            // unregistered preferred gateway with a healthy fallback returns the fallback.
            val provider = providerMap[gateway] ?: continue
            val health   = healthMap.getOrPut(gateway) { GatewayHealth(gateway) }
            // isHealthy can turn an OPEN breaker into HALF_OPEN, so selecting a provider can
            // itself change health state.
            if (health.isHealthy()) return gateway to provider
            SeldaroLogger.w(TAG, "Gateway ${gateway.name} is unhealthy (${health.state}), trying next")
        }
        SeldaroLogger.e(TAG, "All gateways exhausted: ${candidates.map { it.name }}")
        return null
    }

    fun recordOutcome(gateway: PaymentGateway, success: Boolean) {
        val health = healthMap.getOrPut(gateway) { GatewayHealth(gateway) }
        if (success) health.recordSuccess() else {
            health.recordFailure()
            SeldaroLogger.w(TAG, "Gateway ${gateway.name} failure #${health.consecutiveFailures} — state: ${health.state}")
        }
    }

    fun getHealth(gateway: PaymentGateway): GatewayHealth? = healthMap[gateway]

    fun registeredGateways(): Set<PaymentGateway> = providerMap.keys.toSet()

    companion object { private const val TAG = "FailoverRouter" }
}
