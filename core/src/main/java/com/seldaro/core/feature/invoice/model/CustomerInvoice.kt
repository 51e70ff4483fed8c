package com.seldaro.core.feature.invoice.model

import com.seldaro.core.feature.money.Money
import kotlinx.serialization.Serializable

/** A customer's invoice: who bought, its number and date, its amounts and taxes. */
@Serializable
data class CustomerInvoice(
    val id: String? = null,
    val businessId: String = "",
    val business: String = "",
    val transactionsStrings: String = "",
    val storeId: String = "",
    val invoiceId: Long = 0,
    val invoiceNumber: Long = 0,
    val invoiceDate: String = "",
    val customerId: String = "",
    val customerName: String = "",
    val dialCode: String = "",
    val mobile: String = "",
    val costPrice: Money = Money.ZERO,
    val instantDiscount: Money = Money.ZERO,
    val sgst: Double = 0.0,
    val cgst: Double = 0.0,
    val igst: Double = 0.0,
    val cess: Double = 0.0,
    val vat: Double = 0.0,
    val gst: Double = 0.0,
    val totalPrice: Money = Money.ZERO,
    val finalPrice: Money = Money.ZERO,
    val clearedAmount: Money = Money.ZERO,
    val pendingAmount: Money = Money.ZERO,
)
