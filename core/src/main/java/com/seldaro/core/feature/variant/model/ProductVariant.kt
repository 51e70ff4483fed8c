package com.seldaro.core.feature.variant.model

import com.seldaro.core.feature.money.Money
import kotlinx.serialization.Serializable

/** One sellable form of a product: a combination of option values with its own price and stock. */
@Serializable
data class ProductVariant(
    val id: String? = null,
    val productId: String = "",
    val sku: String = "",
    val options: List<VariantOption> = emptyList(),
    val price: Money = Money.ZERO,
    val quantity: Long = 0,
    val isActive: Boolean = true,
    val businessId: String = "",
)

/** A named option of a product and the values it can take, e.g. Size: S, M, L. */
@Serializable
data class VariantGroup(
    val id: String? = null,
    val productId: String = "",
    val name: String = "",
    val values: List<String> = emptyList(),
    val businessId: String = "",
)

/** One option's chosen value, e.g. Size = M. */
@Serializable
data class VariantOption(val name: String = "", val value: String = "")
