/*
 * Bundles the sales and the business with optional customer, payment and receipt details into one
 * serializable value for a sale receipt.
 */
package com.seldaro.commerce.feature.document.model

import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.sale.model.Sale
import kotlinx.serialization.Serializable

/**
 * When decoding, only sales and business must be present, since the rest have defaults. The totals
 * are stored as passed in and are not computed from sales.
 */
@Serializable
data class SaleReceiptDocumentData(
    val sales: List<Sale>,
    val business: Business,

    // Optional customer details
    val customerName: String = "",
    val customerMobile: String = "",

    // Payment details
    val paymentMode: String = "",
    val totalAmount: Double = 0.0,
    val discount: Double = 0.0,
    val taxTotal: Double = 0.0,
    val grandTotal: Double = 0.0,

    // Optional receipt metadata
    val receiptNumber: String = "",
    val saleDate: String = ""
)
