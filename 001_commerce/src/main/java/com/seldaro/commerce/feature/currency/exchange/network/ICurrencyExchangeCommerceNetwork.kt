/*
 * Declares the network operations for currency conversion, for creating, updating, deleting,
 * reading and listing exchange rates, and for a business's multi-currency configuration. No method
 * returns a value; each result reaches the caller only through its onResult callback.
 */
package com.seldaro.commerce.feature.currency.exchange.network

import com.seldaro.core.feature.currency.exchange.network.ConvertCurrencyRequest
import com.seldaro.core.feature.currency.exchange.network.ConvertCurrencyResponse
import com.seldaro.core.feature.currency.exchange.network.CreateExchangeRateRequest
import com.seldaro.core.feature.currency.exchange.network.CreateMultiCurrencyConfigRequest
import com.seldaro.core.feature.currency.exchange.network.DeleteExchangeRateResponse
import com.seldaro.core.feature.currency.exchange.network.ExchangeRateListResponse
import com.seldaro.core.feature.currency.exchange.network.ExchangeRateResponse
import com.seldaro.core.feature.currency.exchange.network.MultiCurrencyConfigResponse
import com.seldaro.core.feature.currency.exchange.network.UpdateExchangeRateRequest
import com.seldaro.core.feature.currency.exchange.network.UpdateMultiCurrencyConfigRequest

interface ICurrencyExchangeCommerceNetwork {
    fun convert(request: ConvertCurrencyRequest, onResult: (ConvertCurrencyResponse) -> Unit)
    fun createRate(request: CreateExchangeRateRequest, onResult: (ExchangeRateResponse) -> Unit)
    fun updateRate(request: UpdateExchangeRateRequest, onResult: (ExchangeRateResponse) -> Unit)
    /**
     * A rate is deleted by its id, while getRate below looks one up by its currency pair.
     */
    fun deleteRate(id: String, onResult: (DeleteExchangeRateResponse) -> Unit)
    fun getRate(fromCurrency: String, toCurrency: String, onResult: (ExchangeRateResponse) -> Unit)
    /**
     * The base currency is nullable, so callers may list without naming one.
     */
    fun listRates(baseCurrency: String?, onResult: (ExchangeRateListResponse) -> Unit)
    fun createConfig(request: CreateMultiCurrencyConfigRequest, onResult: (MultiCurrencyConfigResponse) -> Unit)
    fun updateConfig(request: UpdateMultiCurrencyConfigRequest, onResult: (MultiCurrencyConfigResponse) -> Unit)
    /**
     * Configuration is fetched by business id, while create and update take full request objects.
     */
    fun getConfig(businessId: String, onResult: (MultiCurrencyConfigResponse) -> Unit)
}
