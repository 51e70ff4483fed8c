/*
 * Bodies for converting an amount and for managing exchange rates and a business's multi-currency
 * config. Create requests carry full values. The config update has nullable fields so a caller can
 * change only some of them, while the rate update takes only an id and a rate.
 */
package com.seldaro.core.feature.currency.exchange.network

import com.seldaro.core.feature.currency.exchange.model.CurrencyConversion
import com.seldaro.core.feature.currency.exchange.model.ExchangeRate
import com.seldaro.core.feature.currency.exchange.model.MultiCurrencyConfig
import kotlinx.serialization.Serializable

/**
 * Carries no rate; the rate used comes back in the response's CurrencyConversion.
 */
@Serializable
data class ConvertCurrencyRequest(
    val amount: Double = 0.0,
    val fromCurrency: String = "",
    val toCurrency: String = "",
    val businessId: String = "",
)

@Serializable
data class CreateExchangeRateRequest(
    val businessId: String = "",
    val fromCurrency: String = "",
    val toCurrency: String = "",
    val rate: Double = 0.0,
)

/**
 * Carries no currency fields, so the currency pair cannot be changed through it.
 */
@Serializable
data class UpdateExchangeRateRequest(val id: String = "", val rate: Double = 0.0)

@Serializable
data class CreateMultiCurrencyConfigRequest(
    val businessId: String = "",
    val baseCurrency: String = "",
    val supportedCurrencies: List<String> = emptyList(),
    val autoUpdateRates: Boolean = false,
)

@Serializable
data class UpdateMultiCurrencyConfigRequest(
    val id: String = "",
    val baseCurrency: String? = null,
    val supportedCurrencies: List<String>? = null,
    val autoUpdateRates: Boolean? = null,
)

@Serializable
data class ConvertCurrencyResponse(val status: String = "", val message: String = "", val payload: CurrencyConversion? = null)

@Serializable
data class ExchangeRateResponse(val status: String = "", val message: String = "", val payload: ExchangeRate? = null)

/**
 * Unlike most list payloads in these files, this one defaults to an empty list rather than null.
 */
@Serializable
data class ExchangeRateListResponse(val status: String = "", val message: String = "", val payload: List<ExchangeRate> = emptyList())

/**
 * payload is a Boolean rather than the deleted rate, and is null when absent.
 */
@Serializable
data class DeleteExchangeRateResponse(val status: String = "", val message: String = "", val payload: Boolean? = null)

@Serializable
data class MultiCurrencyConfigResponse(val status: String = "", val message: String = "", val payload: MultiCurrencyConfig? = null)
