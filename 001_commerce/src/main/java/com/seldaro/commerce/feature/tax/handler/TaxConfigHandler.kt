/*
 * Runs tax-config fetch, create and update requests on a background coroutine scope and publishes
 * each outcome through the repository. Every call follows the same path: emit loading true, call
 * the network layer, then, inside its callback, emit the config and loading false and log the
 * result. Callers observe the repository for state; the methods themselves return nothing.
 */
package com.seldaro.commerce.feature.tax.handler

import com.seldaro.commerce.feature.tax.network.TaxConfigNetwork
import com.seldaro.commerce.feature.tax.repository.TaxConfigRepository
import com.seldaro.core.feature.tax.network.CreateTaxConfigRequest
import com.seldaro.core.feature.tax.network.RetrieveTaxConfigRequest
import com.seldaro.core.feature.tax.network.UpdateTaxConfigRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Fetches, creates, and updates the store's tax configuration.
 */
class TaxConfigHandler {

    /**
     * Resolved from the Koin root scope when the handler is built, so Koin must already be started
     * before construction.
     */
    val repository: TaxConfigRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    private val network: TaxConfigNetwork = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and uncaught exceptions go
     * to the logging handler tagged with TAG.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    /** Fetch the current tax config for a business/store. */
    fun fetchConfig(businessId: String, storeId: String = "") {
        scope.launch {
            repository.emitIsLoading(true)
            val req = RetrieveTaxConfigRequest(businessId, storeId)
            // The callback starts a new coroutine in the same scope, so the repository emits run
            // on Dispatchers.Default whatever thread the network layer calls back on.
            network.retrieve(req) { result ->
                scope.launch {
                    // A null result is still passed to emitConfig, unlike updateConfig below.
                    repository.emitConfig(result)
                    repository.emitIsLoading(false)
                    if (result != null) SeldaroLogger.d(TAG, "fetchConfig: success")
                    else SeldaroLogger.e(TAG, "fetchConfig: null result")
                }
            }
        }
    }

    /** Create a new tax config for a store. */
    fun createConfig(request: CreateTaxConfigRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) { result ->
                scope.launch {
                    repository.emitConfig(result)
                    repository.emitIsLoading(false)
                    if (result != null) SeldaroLogger.d(TAG, "createConfig: success")
                    else SeldaroLogger.e(TAG, "createConfig: null result")
                }
            }
        }
    }

    /** Update tax settings on an existing config. */
    fun updateConfig(request: UpdateTaxConfigRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) { result ->
                scope.launch {
                    // On a null result emitConfig is skipped, but loading is still reset to false.
                    if (result != null) repository.emitConfig(result)
                    repository.emitIsLoading(false)
                    if (result != null) SeldaroLogger.d(TAG, "updateConfig: success")
                    else SeldaroLogger.e(TAG, "updateConfig: null result")
                }
            }
        }
    }

    companion object {
        private const val TAG = "TaxConfigHandler"
        fun shared(): TaxConfigHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }
}
