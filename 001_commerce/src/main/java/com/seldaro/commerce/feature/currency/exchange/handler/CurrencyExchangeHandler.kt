/*
 * Runs currency-exchange operations for callers and publishes the results through the repository.
 * Each operation method launches a coroutine on a private scope, raises a shared in-flight
 * counter, and calls the network layer with a callback. The callback starts a new coroutine on the
 * same scope, writes the payload into the repository, lowers the counter and logs the outcome. The
 * repository holds the observable state (rates, last conversion, config, loading flag), and this
 * class writes to it. Calls may overlap, and each one pairs its own start and end of loading.
 */
package com.seldaro.commerce.feature.currency.exchange.handler

import com.seldaro.commerce.feature.currency.exchange.network.CurrencyExchangeCommerceNetwork
import com.seldaro.commerce.feature.currency.exchange.repository.CurrencyExchangeRepository
import com.seldaro.core.feature.currency.exchange.network.ConvertCurrencyRequest
import com.seldaro.core.feature.currency.exchange.network.CreateExchangeRateRequest
import com.seldaro.core.feature.currency.exchange.network.CreateMultiCurrencyConfigRequest
import com.seldaro.core.feature.currency.exchange.network.UpdateExchangeRateRequest
import com.seldaro.core.feature.currency.exchange.network.UpdateMultiCurrencyConfigRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.mp.KoinPlatform

class CurrencyExchangeHandler {

    companion object {
        private const val TAG = "CurrencyExchangeHandler"

        /**
         * Returns whatever the Koin root scope provides for this type. Whether callers share one
         * instance depends on how that binding is registered.
         */
        fun shared(): CurrencyExchangeHandler {
            val koin = KoinPlatform.getKoin()
            return koin.scopeRegistry.rootScope.get()
        }
    }

    /**
     * Public so callers can observe the repository's state. It is resolved from Koin at
     * construction, so Koin must already be started with these bindings before an instance is
     * created.
     */
    val repository: CurrencyExchangeRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    private val network: CurrencyExchangeCommerceNetwork = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    /**
     * SupervisorJob keeps one failing request from cancelling the scope and the other requests
     * still in flight. The handler logs exceptions that no child catches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    private val loadingMutex = Mutex()
    /**
     * Changed only inside loadingMutex. For example, two requests start and the count goes 0→1→2.
     * The first finishes and it drops to 1, so loading stays true. The second finishes and it
     * drops to 0, so loading becomes false.
     */
    private var inFlight = 0

    /** Loading shows while any request is in flight, not only until the first one ends. */
    private suspend fun setLoading(started: Boolean) {
        loadingMutex.withLock {
            inFlight += if (started) 1 else -1
            repository.emitIsLoading(inFlight > 0)
        }
    }

    // ── Exchange Rates ──────────────────────────────────────────────

    fun convert(request: ConvertCurrencyRequest) {
        scope.launch {
            setLoading(true)
            // The result is handled in a fresh coroutine on scope, so the suspending setLoading
            // and the repository calls run there rather than inside the network callback.
            network.convert(request = request) { result ->
                scope.launch {
                    // A failed or null result passes null to the repository. updateConfig is
                    // different: it skips the emit on failure.
                    repository.emitLastConversion(result?.payload)
                    setLoading(false)
                    if (result?.payload != null) {
                        SeldaroLogger.d(TAG, "convert: success ${request.amount} ${request.fromCurrency} -> ${request.toCurrency}")
                    } else {
                        SeldaroLogger.e(TAG, "convert: failed - ${result?.message}")
                    }
                }
            }
        }
    }

    fun fetchRates(baseCurrency: String? = null) {
        scope.launch {
            setLoading(true)
            network.listRates(baseCurrency = baseCurrency) { result ->
                scope.launch {
                    // A null result becomes an empty list, so a failed fetch replaces the current
                    // rates with an empty list.
                    repository.emitRates(result?.payload ?: emptyList())
                    setLoading(false)
                    // Only the result is checked, not the payload. Any non-null result counts as
                    // success, even with an empty list.
                    if (result != null) {
                        SeldaroLogger.d(TAG, "fetchRates: success (${result.payload.size} items)")
                    } else {
                        SeldaroLogger.e(TAG, "fetchRates: null result")
                    }
                }
            }
        }
    }

    fun getRate(fromCurrency: String, toCurrency: String) {
        scope.launch {
            setLoading(true)
            network.getRate(fromCurrency = fromCurrency, toCurrency = toCurrency) { result ->
                scope.launch {
                    val rate = result?.payload
                    if (rate != null) {
                        // Merges this one rate into the existing rates instead of replacing the
                        // list. createRate and updateRate do the same.
                        repository.addOrUpdateRate(rate)
                        SeldaroLogger.d(TAG, "getRate: success $fromCurrency -> $toCurrency")
                    } else {
                        SeldaroLogger.e(TAG, "getRate: not found $fromCurrency -> $toCurrency")
                    }
                    setLoading(false)
                }
            }
        }
    }

    fun createRate(request: CreateExchangeRateRequest) {
        scope.launch {
            setLoading(true)
            network.createRate(request = request) { result ->
                scope.launch {
                    val rate = result?.payload
                    if (rate != null) {
                        repository.addOrUpdateRate(rate)
                        SeldaroLogger.d(TAG, "createRate: success")
                    } else {
                        SeldaroLogger.e(TAG, "createRate: failed - ${result?.message}")
                    }
                    setLoading(false)
                }
            }
        }
    }

    fun updateRate(request: UpdateExchangeRateRequest) {
        scope.launch {
            setLoading(true)
            network.updateRate(request = request) { result ->
                scope.launch {
                    val rate = result?.payload
                    if (rate != null) {
                        repository.addOrUpdateRate(rate)
                        SeldaroLogger.d(TAG, "updateRate: success")
                    } else {
                        SeldaroLogger.e(TAG, "updateRate: failed - ${result?.message}")
                    }
                    setLoading(false)
                }
            }
        }
    }

    fun deleteRate(id: String) {
        scope.launch {
            setLoading(true)
            network.deleteRate(id = id) { result ->
                scope.launch {
                    // Only a payload of exactly true counts as deleted. False, a null payload or a
                    // null result leaves the rates unchanged.
                    if (result?.payload == true) {
                        // Removes the rate locally by id instead of fetching again. For example,
                        // rates with ids [a, b] and id b become [a]. The list is read and then
                        // set, and this step takes no lock.
                        repository.setRates(repository.rates.value.filter { it.id != id })
                        SeldaroLogger.d(TAG, "deleteRate: success")
                    } else {
                        SeldaroLogger.e(TAG, "deleteRate: failed - ${result?.message}")
                    }
                    setLoading(false)
                }
            }
        }
    }

    // ── Multi-Currency Config ───────────────────────────────────────

    fun fetchConfig(businessId: String) {
        scope.launch {
            setLoading(true)
            network.getConfig(businessId = businessId) { result ->
                scope.launch {
                    // When no config is found, null is emitted, so any config shown for a previous
                    // business is replaced by null.
                    repository.emitConfig(result?.payload)
                    setLoading(false)
                    if (result?.payload != null) {
                        SeldaroLogger.d(TAG, "fetchConfig: success for business $businessId")
                    } else {
                        SeldaroLogger.e(TAG, "fetchConfig: not found for business $businessId")
                    }
                }
            }
        }
    }

    fun createConfig(request: CreateMultiCurrencyConfigRequest) {
        scope.launch {
            setLoading(true)
            network.createConfig(request = request) { result ->
                scope.launch {
                    // Like fetchConfig, a failed create emits null.
                    repository.emitConfig(result?.payload)
                    setLoading(false)
                    if (result?.payload != null) {
                        SeldaroLogger.d(TAG, "createConfig: success")
                    } else {
                        SeldaroLogger.e(TAG, "createConfig: failed - ${result?.message}")
                    }
                }
            }
        }
    }

    fun updateConfig(request: UpdateMultiCurrencyConfigRequest) {
        scope.launch {
            setLoading(true)
            network.updateConfig(request = request) { result ->
                scope.launch {
                    // A failed update keeps the previous config.
                    result?.payload?.let { repository.emitConfig(it) }
                    setLoading(false)
                    if (result?.payload != null) {
                        SeldaroLogger.d(TAG, "updateConfig: success")
                    } else {
                        SeldaroLogger.e(TAG, "updateConfig: failed - ${result?.message}")
                    }
                }
            }
        }
    }
}
