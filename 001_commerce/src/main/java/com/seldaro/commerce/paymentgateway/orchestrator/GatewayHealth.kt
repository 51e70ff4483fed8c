/*
 * Acts as a circuit breaker for one gateway: recordSuccess and recordFailure set its state, and
 * isHealthy reads that state, moving OPEN to HALF_OPEN once the cooldown has passed.
 */
package com.seldaro.commerce.paymentgateway.orchestrator

import com.seldaro.core.feature.payment.gateways.PaymentGateway
import kotlin.time.Clock

/**
 * Per-gateway circuit breaker.
 * [failureThreshold] consecutive failures open the circuit for [cooldownMs] ms.
 * After cooldown the circuit moves to HALF_OPEN to allow probe requests.
 */
class GatewayHealth(
    val gateway: PaymentGateway,
    private val failureThreshold: Int = 5,
    private val cooldownMs: Long      = 60_000L
) {
    var state: CircuitState = CircuitState.CLOSED
        private set
    var consecutiveFailures: Int = 0
        private set
    var lastFailureTime: Long = 0L
        private set

    fun recordSuccess() {
        consecutiveFailures = 0
        state = CircuitState.CLOSED
    }

    fun recordFailure() {
        consecutiveFailures++
        lastFailureTime = Clock.System.now().toEpochMilliseconds()
        // HALF_OPEN keeps the failure count, so a single failed probe reopens the circuit at once
        // and restarts the cooldown.
        if (consecutiveFailures >= failureThreshold) state = CircuitState.OPEN
    }

    fun isHealthy(): Boolean = when (state) {
        CircuitState.CLOSED    -> true
        CircuitState.HALF_OPEN -> true
        CircuitState.OPEN      -> {
            val elapsed = Clock.System.now().toEpochMilliseconds() - lastFailureTime
            // With the default cooldown, a failure at t=0 blocks checks until t=60000, and the
            // check at that point switches to HALF_OPEN.
            if (elapsed >= cooldownMs) { state = CircuitState.HALF_OPEN; true }
            else false
        }
    }
}
