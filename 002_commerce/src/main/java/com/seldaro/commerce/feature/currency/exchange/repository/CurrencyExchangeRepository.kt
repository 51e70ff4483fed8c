/*
 * Holds exchange rates, the multi-currency config, the latest conversion and a loading flag, each
 * in a private mutable state flow exposed read-only. Module code pushes whole new values through
 * the internal suspend emitters. The synchronous methods read the current rate list, upsert one
 * rate, replace the list, or reset every flow. The instance is obtained from the Koin container.
 */
package com.seldaro.commerce.feature.currency.exchange.repository

import com.seldaro.core.feature.currency.exchange.model.CurrencyConversion
import com.seldaro.core.feature.currency.exchange.model.ExchangeRate
import com.seldaro.core.feature.currency.exchange.model.MultiCurrencyConfig
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

/**
 * Multi-currency storage (exchange rates, FX configuration), exposed as [StateFlow]s and
 * reachable through the shared instance.
 */
class CurrencyExchangeRepository {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later launches;
     * the handler logs the failure.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("CurrencyExchangeRepository")
    )

    private val _ratesFlow = MutableStateFlow<List<ExchangeRate>>(emptyList())

    /**
     * The getter hands out the backing flow typed as StateFlow, so callers outside get no emit or
     * value setter.
     */
    val rates: StateFlow<List<ExchangeRate>>
        get() = _ratesFlow

    private val _configFlow = MutableStateFlow<MultiCurrencyConfig?>(null)

    val config: StateFlow<MultiCurrencyConfig?>
        get() = _configFlow

    private val _lastConversionFlow = MutableStateFlow<CurrencyConversion?>(null)

    val lastConversion: StateFlow<CurrencyConversion?>
        get() = _lastConversionFlow

    private val _isLoadingFlow = MutableStateFlow(false)

    val isLoading: StateFlow<Boolean>
        get() = _isLoadingFlow

    internal suspend fun emitRates(value: List<ExchangeRate>) {
        _ratesFlow.emit(value)
    }

    internal suspend fun emitConfig(value: MultiCurrencyConfig?) {
        _configFlow.emit(value)
    }

    internal suspend fun emitLastConversion(value: CurrencyConversion?) {
        _lastConversionFlow.emit(value)
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingFlow.emit(value)
    }

    fun findRateById(id: String): ExchangeRate? {
        // An empty id returns null at once, without scanning the list.
        if (id.isEmpty()) return null
        return _ratesFlow.value.find { it.id == id }
    }

    fun findRateByCurrencyPair(fromCurrency: String, toCurrency: String): ExchangeRate? {
        // find returns the first match, so if two rates share a pair, the one earlier in the list
        // wins.
        return _ratesFlow.value.find { it.fromCurrency == fromCurrency && it.toCurrency == toCurrency }
    }

    fun addOrUpdateRate(rate: ExchangeRate) {
        // The list is copied before the change, so the list already published is left as it was.
        val current = _ratesFlow.value.toMutableList()
        val index = current.indexOfFirst { it.id == rate.id }
        // For example, with [a(id=1), b(id=2)], a rate with id 2 replaces b at index 1, while a
        // rate with id 3 is appended, giving three entries.
        if (index >= 0) {
            current[index] = rate
        } else {
            current.add(rate)
        }
        _ratesFlow.value = current
    }

    fun setRates(value: List<ExchangeRate>) {
        // Published at once, so a lookup made right after this call sees the new rates.
        _ratesFlow.value = value
    }

    fun clear() {
        // Resets every flow to the same value its field starts with.
        _ratesFlow.value = emptyList()
        _configFlow.value = null
        _lastConversionFlow.value = null
        _isLoadingFlow.value = false
    }

    companion object {
        /**
         * Resolves from the global Koin container on each call; Koin throws if no definition is
         * registered.
         */
        fun shared(): CurrencyExchangeRepository =
            KoinPlatform.getKoin().get()
    }
}
