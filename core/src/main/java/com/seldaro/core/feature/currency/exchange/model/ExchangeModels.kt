/*
 * Exchange rates between currency pairs, a business's multi-currency setup, and the result of a
 * single conversion.
 */
package com.seldaro.core.feature.currency.exchange.model

import kotlinx.serialization.Serializable

/** One unit of [fromCurrency] is worth [rate] units of [toCurrency]. */
@Serializable
data class ExchangeRate(
    val id: String? = null,
    val businessId: String = "",
    val fromCurrency: String = "",
    val toCurrency: String = "",
    val rate: Double = 0.0,
    val updatedAt: String = "",
)

/**
 * A base currency plus a list of supported currencies for one business.
 */
@Serializable
data class MultiCurrencyConfig(
    val id: String? = null,
    val businessId: String = "",
    val baseCurrency: String = "",
    val supportedCurrencies: List<String> = emptyList(),
    val autoUpdateRates: Boolean = false,
)

/**
 * Echoes the inputs along with the rate used; by ExchangeRate's meaning, 100 at a rate of 0.5
 * gives a convertedAmount of 50.
 */
@Serializable
data class CurrencyConversion(
    val fromCurrency: String = "",
    val toCurrency: String = "",
    val amount: Double = 0.0,
    val rate: Double = 0.0,
    val convertedAmount: Double = 0.0,
)
