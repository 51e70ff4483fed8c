package com.seldaro.core.feature.sale.model

import com.seldaro.core.feature.money.Money
import kotlinx.serialization.Serializable

@Serializable
data class Sale(
    val id: String? = null,
    val businessId: String = "",
    val productName: String = "",
    val quantity: Int = 0,
    val salePrice: Money = Money.ZERO,
    val finalPrice: Money = Money.ZERO,
    val sgstValue: Money = Money.ZERO,
    val cgstValue: Money = Money.ZERO,
    val igstValue: Money = Money.ZERO,
    val cessValue: Money = Money.ZERO,
    val vatValue: Money = Money.ZERO,
)
