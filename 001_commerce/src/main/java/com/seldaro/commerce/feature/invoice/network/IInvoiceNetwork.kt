/*
 * Declares suspend calls that fetch invoices and deliver the outcome through a callback instead of
 * a return value. Every response type is nullable, so callers must handle a null result.
 */
package com.seldaro.commerce.feature.invoice.network

import com.seldaro.core.feature.invoice.network.RetrieveInvoiceRequest
import com.seldaro.core.feature.invoice.network.RetrieveInvoiceResponse
import com.seldaro.core.feature.invoice.network.RetrieveSingleInvoiceRequest
import com.seldaro.core.feature.invoice.network.RetrieveSingleInvoiceResponse

interface IInvoiceNetwork {

    suspend fun retrieve(request: RetrieveInvoiceRequest,onResult: (RetrieveInvoiceResponse?) -> Unit)

    /**
     * Unlike retrieve, this callback also receives a nullable code string next to the response.
     */
    suspend fun retrieveInvoice(request: RetrieveInvoiceRequest,onResult: (RetrieveInvoiceResponse?, code : String?) -> Unit)

    suspend fun retrieveSingle(request: RetrieveSingleInvoiceRequest,onResult: (RetrieveSingleInvoiceResponse?) -> Unit)

    suspend fun fetchPaginated(request: RetrieveInvoiceRequest,onResult: (RetrieveInvoiceResponse?) -> Unit)
}
