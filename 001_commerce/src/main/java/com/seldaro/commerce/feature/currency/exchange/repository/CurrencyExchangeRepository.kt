/*
 * Keeps exchange-rate state in memory as four StateFlows (rates list, multi-currency config, last
 * conversion, loading flag) that callers can observe but not write. Writes go through the internal
 * suspend emitters or the synchronous mutators. The lookups read the current snapshot of the rates
 * list. The mutators assign a new list instead of changing the old one, and clear puts every flow
 * back to its starting value. shared() returns whatever instance the Koin container resolves.
 */
package com.seldaro.commerce.feature.currency.exchange.repository

import com.seldaro.core.feature.currency.exchange.model.CurrencyConversion
import com.seldaro.core.feature.currency.exchange.model.ExchangeRate
import com.seldaro.core.feature.currency.exchange.model.MultiCurrencyConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class CurrencyExchangeRepository {
    companion object {
        fun shared(): CurrencyExchangeRepository = KoinPlatform.getKoin().get()
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later launches
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Each backing flow is private and exposed through a getter typed as StateFlow, so only this
     * class can publish values.
     */
    private val _ratesState = MutableStateFlow<List<ExchangeRate>>(emptyList())
    val rates: StateFlow<List<ExchangeRate>>
        get() = _ratesState
    private val _configState = MutableStateFlow<MultiCurrencyConfig?>(null)
    val config: StateFlow<MultiCurrencyConfig?>
        get() = _configState
    private val _lastConversion = MutableStateFlow<CurrencyConversion?>(null)
    val lastConversion: StateFlow<CurrencyConversion?>
        get() = _lastConversion
    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean>
        get() = _isLoadingState

    // Setters (internal)
    internal suspend fun emitRates(value: List<ExchangeRate>) { _ratesState.emit(value) }
    internal suspend fun emitConfig(value: MultiCurrencyConfig?) { _configState.emit(value) }
    internal suspend fun emitLastConversion(value: CurrencyConversion?) { _lastConversion.emit(value) }
    internal suspend fun emitIsLoading(value: Boolean) { _isLoadingState.emit(value) }

    /**
     * An empty id returns null without searching. If several rates share an id, the first match in
     * the list is returned.
     */
    fun findRateById(id: String): ExchangeRate? {
        if (id.isEmpty()) return null
        return _ratesState.value.find { it.id == id }
    }

    /**
     * Matches the direction exactly, so a rate stored from A to B is not found by asking for B to
     * A. No inverse rate is derived.
     */
    fun findRateByCurrencyPair(fromCurrency: String, toCurrency: String): ExchangeRate? = _ratesState.value.find {
        it.fromCurrency == fromCurrency && it.toCurrency == toCurrency
    }

    /**
     * Works on a copy of the snapshot. A rate with the same id replaces the first match in place
     * and keeps its position; otherwise it is appended. Assigning the new list is what lets
     * collectors see the change.
     */
    fun addOrUpdateRate(rate: ExchangeRate) {
        val current = _ratesState.value.toMutableList()
        val idx = current.indexOfFirst { it.id == rate.id }
        if (idx >= 0) current[idx] = rate else current.add(rate)
        _ratesState.value = current
    }

    fun setRates(value: List<ExchangeRate>) {
        // The list is published at once, so a read right after this call sees the new rates.
        _ratesState.value = value
    }

    /**
     * Uses the same values the fields start with, so a cleared repository looks the same as a new
     * one.
     */
    fun clear() {
        _ratesState.value = emptyList()
        _configState.value = null
        _lastConversion.value = null
        _isLoadingState.value = false
    }
}
