/*
 * Runs tax configuration requests in the background and publishes their outcomes. Each public
 * method launches on a private scope, sets the repository's loading flag, sends its request
 * through the network layer, and relaunches from the callback to store the result and clear the
 * flag. The repository is public so callers can observe state, and the handler itself is resolved
 * from Koin's root scope.
 */
package com.seldaro.commerce.feature.tax.handler

import com.seldaro.commerce.feature.tax.network.TaxConfigNetwork
import com.seldaro.commerce.feature.tax.repository.TaxConfigRepository
import com.seldaro.core.feature.tax.network.CreateTaxConfigRequest
import com.seldaro.core.feature.tax.network.RetrieveTaxConfigRequest
import com.seldaro.core.feature.tax.network.UpdateTaxConfigRequest
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class TaxConfigHandler {

    val repository = KoinPlatform.getKoin().scopeRegistry.rootScope.get<TaxConfigRepository>()
    private val network = KoinPlatform.getKoin().scopeRegistry.rootScope.get<TaxConfigNetwork>()
    /**
     * SupervisorJob keeps one failed request from cancelling the scope or other requests; uncaught
     * errors go to the logging handler tagged with TAG.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    companion object {
        private const val TAG = "TaxConfigHandler"
        // Koin's get throws if no definition for this class is registered in the root scope.
        fun shared(): TaxConfigHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }

    fun fetchConfig(
        businessId: String,
        storeId: String = ""
    ) {
        scope.launch {
            repository.emitIsLoading(true)
            val request = RetrieveTaxConfigRequest(
                businessId = businessId,
                storeId = storeId
            )
            network.retrieve(request) { result ->
                scope.launch {
                    repository.emitConfig(result)
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun createConfig(
        request: CreateTaxConfigRequest
    ) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) { result ->
                scope.launch {
                    repository.emitConfig(result)
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun updateConfig(
        request: UpdateTaxConfigRequest
    ) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) { result ->
                scope.launch {
                    // A null update result keeps the previously published config; only loading is
                    // cleared.
                    if (result != null) repository.emitConfig(result)
                    repository.emitIsLoading(false)
                }
            }
        }
    }
}
