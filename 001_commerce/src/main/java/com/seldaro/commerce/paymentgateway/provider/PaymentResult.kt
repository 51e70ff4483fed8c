package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.Serializable

/**
 * What a provider answers for a create, capture or lookup. [error] is null when it worked;
 * [ambiguous] marks a failure after which the provider may still have acted.
 */
@Serializable
data class PaymentResult(
    val paymentId: String = "",
    val orderId: String? = null,
    val status: String = "",
    val amount: Long = 0L,
    val currency: String? = null,
    val provider: String = "",
    val error: String? = null,
    val ambiguous: Boolean = false,
)
