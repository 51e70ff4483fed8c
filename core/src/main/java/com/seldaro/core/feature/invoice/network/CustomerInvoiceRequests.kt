/*
 * Request and response for creating a customer invoice: the request carries business, store,
 * customer, device and transaction data plus an instant discount as Money, and the response's
 * payload is a nullable CustomerInvoice.
 */
package com.seldaro.core.feature.invoice.network

import com.seldaro.core.feature.invoice.model.CustomerInvoice
import com.seldaro.core.feature.money.Money
import kotlinx.serialization.Serializable

/**
 * appliedOfferId defaults to null; totalAmount is a string, not Money.
 */
@Serializable
data class CreateCustomerInvoiceRequest(
    val id: Long = 0,
    val currentUserId: String = "",
    val business: String = "",
    val store: String = "",
    val customerId: String = "",
    val customerName: String = "",
    val deviceId: String = "",
    val transactionsStrings: String = "",
    val totalAmount: String = "",
    val instantDiscount: Money = Money.ZERO,
    val appliedOfferId: String? = null,
)

@Serializable
data class CreateCustomerInvoiceResponse(
    val status: String = "",
    val message: String = "",
    val payload: CustomerInvoice? = null,
)
