/*
 * Lists the states a provider reports for a payment; Payment starts at CREATED.
 */
package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.Serializable

@Serializable
enum class PaymentProviderStatus { CREATED, AUTHORIZED, CAPTURED, FAILED, REFUNDED }
