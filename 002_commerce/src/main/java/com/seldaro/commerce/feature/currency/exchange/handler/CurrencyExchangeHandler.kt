/*
 * Each public method launches a coroutine that raises a shared in-flight counter and calls a
 * network method with a callback. The callback launches again in the same scope to lower the
 * counter and push the payload into the repository. Every setLoading(true) is matched by one
 * setLoading(false), which runs only when the network callback fires. So the loading flag stays
 * true while any call in any section is still outstanding. Missing payloads are handled per
 * method: some emit null or an empty list, others leave the repository untouched.
 */
package com.seldaro.commerce.feature.currency.exchange.handler

import com.seldaro.commerce.feature.currency.exchange.network.CurrencyExchangeCommerceNetwork
import com.seldaro.commerce.feature.currency.exchange.repository.CurrencyExchangeRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.currency.exchange.network.ConvertCurrencyRequest
import com.seldaro.core.feature.currency.exchange.network.CreateExchangeRateRequest
import com.seldaro.core.feature.currency.exchange.network.CreateMultiCurrencyConfigRequest
import com.seldaro.core.feature.currency.exchange.network.UpdateExchangeRateRequest
import com.seldaro.core.feature.currency.exchange.network.UpdateMultiCurrencyConfigRequest
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coordinates currency & exchange network calls and updates
 * [CurrencyExchangeRepository] as responses complete.
 *
 * The scope runs on [Dispatchers.Default].
 */
class CurrencyExchangeHandler {

    val repository: CurrencyExchangeRepository = SeldaroKoin.get()
    private val network: CurrencyExchangeCommerceNetwork = SeldaroKoin.get()

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope or other pending
     * calls, and uncaught exceptions go to the logging handler tagged with TAG.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    private val loadingMutex = Mutex()
    /**
     * Counts calls whose callback has not yet run and is changed only under loadingMutex. For
     * example, two calls started give 2; the first completing gives 1, so loading stays true; the
     * second gives 0 and loading becomes false.
     */
    private var inFlight = 0

    /**
     * The flag is emitted on every change, not only on transitions, so the repository receives
     * true again on each new start.
     */
    private suspend fun setLoading(started: Boolean) {
        loadingMutex.withLock {
            inFlight += if (started) 1 else -1
            repository.emitIsLoading(inFlight > 0)
        }
    }

    // ── FX convert ────────────────────────────────────────────────────────────────────────────

    fun convert(request: ConvertCurrencyRequest) {
        // setLoading suspends, so it must run inside a coroutine; the callback relaunches in scope
        // for the same reason.
        scope.launch {
            setLoading(true)
            network.convert(request) { result ->
                scope.launch {
                    // Loading is released before the result is emitted, so observers may see the
                    // flag drop before the new data arrives.
                    setLoading(false)
                    // A null result emits null, so the last conversion is cleared rather than
                    // kept.
                    repository.emitLastConversion(result?.payload)
                }
            }
        }
    }

    // ── Exchange rates ────────────────────────────────────────────────────────────────────────

    fun fetchRates(baseCurrency: String? = null) {
        scope.launch {
            setLoading(true)
            network.listRates(baseCurrency) { result ->
                scope.launch {
                    setLoading(false)
                    // A failed or empty response replaces the current rates with an empty list
                    // instead of keeping the old ones.
                    repository.emitRates(result?.payload ?: emptyList())
                }
            }
        }
    }

    fun getRate(fromCurrency: String, toCurrency: String) {
        scope.launch {
            setLoading(true)
            network.getRate(fromCurrency, toCurrency) { result ->
                scope.launch {
                    setLoading(false)
                    // Only a present payload is merged as a single rate; otherwise the rate list
                    // is left as it was.
                    result?.payload?.let { repository.addOrUpdateRate(it) }
                }
            }
        }
    }

    fun createRate(request: CreateExchangeRateRequest) {
        scope.launch {
            setLoading(true)
            network.createRate(request) { result ->
                scope.launch {
                    setLoading(false)
                    result?.payload?.let { repository.addOrUpdateRate(it) }
                }
            }
        }
    }

    fun updateRate(request: UpdateExchangeRateRequest) {
        scope.launch {
            setLoading(true)
            network.updateRate(request) { result ->
                scope.launch {
                    setLoading(false)
                    result?.payload?.let { repository.addOrUpdateRate(it) }
                }
            }
        }
    }

    fun deleteRate(id: String) {
        scope.launch {
            setLoading(true)
            network.deleteRate(id) { result ->
                scope.launch {
                    setLoading(false)
                    // The rate is removed locally only when the server returns true, by filtering
                    // the current list on id. For example, rates with ids a and b, after deleting
                    // "a", leave only b.
                    if (result?.payload == true) repository.setRates(repository.rates.value.filter { it.id != id })
                }
            }
        }
    }

    // ── Multi-currency config ─────────────────────────────────────────────────────────────────

    fun fetchConfig(businessId: String) {
        scope.launch {
            setLoading(true)
            network.getConfig(businessId) { result ->
                scope.launch {
                    setLoading(false)
                    // Unlike updateConfig, a null payload here emits null and clears any
                    // previously held config.
                    repository.emitConfig(result?.payload)
                }
            }
        }
    }

    fun createConfig(request: CreateMultiCurrencyConfigRequest) {
        scope.launch {
            setLoading(true)
            network.createConfig(request) { result ->
                scope.launch {
                    setLoading(false)
                    // As in fetchConfig, a failed create emits null and replaces the current
                    // config.
                    repository.emitConfig(result?.payload)
                }
            }
        }
    }

    fun updateConfig(request: UpdateMultiCurrencyConfigRequest) {
        scope.launch {
            setLoading(true)
            network.updateConfig(request) { result ->
                scope.launch {
                    setLoading(false)
                    // A failed update keeps the previous config.
                    result?.payload?.let { repository.emitConfig(it) }
                }
            }
        }
    }

    companion object {
        /**
         * Used as the label for exceptions logged by the scope's handler.
         */
        private const val TAG = "CurrencyExchangeHandler"

        /**
         * The handler is resolved from SeldaroKoin. Constructing it directly would give it its own
         * scope, separate from the resolved one.
         */
        fun shared(): CurrencyExchangeHandler = SeldaroKoin.get()
    }
}
