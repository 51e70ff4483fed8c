package com.seldaro.core.feature.invoice.model

import kotlinx.serialization.Serializable

@Serializable
data class CustomerInvoice(
    val id: String = "",
    val business: String = "",
    val customerId: String = "",
    val transactionsStrings: String = "",
)
