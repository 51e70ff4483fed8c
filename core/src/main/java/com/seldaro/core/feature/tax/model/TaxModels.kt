package com.seldaro.core.feature.tax.model

import com.seldaro.core.feature.money.Money
import kotlinx.serialization.Serializable

/** A store's tax settings. */
@Serializable
data class TaxConfig(
    val id: String? = null,
    val businessId: String = "",
    val storeId: String = "",
    val taxName: String = "GST",
    /** Percent applied to lines that carry no rate of their own. */
    val defaultRate: Double = 0.0,
    /** True when prices already include the tax. */
    val pricesIncludeTax: Boolean = false,
    val isEnabled: Boolean = true,
)

@Serializable
data class TaxLineItem(
    val name: String = "",
    val unitPrice: Money = Money.ZERO,
    val quantity: Int = 1,
    /** Percent; null takes the request's (or the store's) default rate. */
    val taxRate: Double? = null,
)

@Serializable
data class TaxCalculationRequest(
    val businessId: String = "",
    val storeId: String = "",
    val items: List<TaxLineItem> = emptyList(),
    val defaultRate: Double = 0.0,
    val pricesIncludeTax: Boolean = false,
    /** A sale across states carries IGST; within one state the tax is split into CGST and SGST. */
    val interState: Boolean = false,
)

@Serializable
data class TaxCalculationResult(
    val taxableAmount: Money = Money.ZERO,
    val cgst: Money = Money.ZERO,
    val sgst: Money = Money.ZERO,
    val igst: Money = Money.ZERO,
    val totalTax: Money = Money.ZERO,
    val grandTotal: Money = Money.ZERO,
)
