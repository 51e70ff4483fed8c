package com.seldaro.core.feature.invoice.network

import com.seldaro.core.feature.invoice.model.CustomerInvoice
import kotlinx.serialization.Serializable

/** A business's invoices at a store (of one customer when [customerId] is set); one page of [pageSize] from page 1 when given. */
@Serializable
data class RetrieveInvoiceRequest(
    val businessId: String = "",
    val storeId: String = "",
    val customerId: String = "",
    val page: Int = 0,
    val pageSize: Int = 0,
)

@Serializable
data class RetrieveInvoiceResponse(val status: String = "", val message: String = "", val payload: List<CustomerInvoice>? = null)

@Serializable
data class RetrieveSingleInvoiceRequest(val invoiceId: Long = 0)

@Serializable
data class RetrieveSingleInvoiceResponse(val status: String = "", val message: String = "", val payload: CustomerInvoice? = null)
