/*
 * The three circuit-breaker states that GatewayHealth moves between.
 */
package com.seldaro.commerce.paymentgateway.orchestrator

enum class CircuitState { CLOSED, OPEN, HALF_OPEN }
