/*
 * Loads the store's delivery types, payment methods and payment gateways from the network and
 * pushes each list into the repository. Each fetch launches on this handler's own scope, turns the
 * repository's loading flag on and passes the network a callback. That callback launches again to
 * emit the payload, if any, and then turns loading off. All three fetches share that one loading
 * flag.
 */
package com.seldaro.commerce.feature.storeconfig.handler

import com.seldaro.commerce.feature.storeconfig.network.StoreConfigNetwork
import com.seldaro.commerce.feature.storeconfig.repository.StoreConfigRepository
import com.seldaro.core.feature.storeconfig.network.StoreConfigListResponse
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Store configuration handler.
 * Coordinates network calls and repository updates; the shared instance
 * is resolved through Koin.
 */
class StoreConfigHandler {
    /**
     * Resolved from Koin when the handler is built, so Koin must already be started.
     */
    val repository: StoreConfigRepository = KoinPlatform.getKoin().get()
    private val network: StoreConfigNetwork = KoinPlatform.getKoin().get()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; exceptions go to the
     * logging handler under TAG.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
        Dispatchers.Default +
        SeldaroScope.loggingExceptionHandler(TAG)
    )

    fun fetchDeliveryTypes() {
        scope.launch {
            repository.emitIsLoading(true)
            // A null result leaves the stored list unchanged but still turns loading off.
            network.fetchDeliveryTypes { result: StoreConfigListResponse? ->
                scope.launch { result?.let { repository.emitDeliveryTypes(it.payload) }; repository.emitIsLoading(false) }
            }
        }
    }

    fun fetchPaymentMethods() {
        scope.launch {
            repository.emitIsLoading(true)
            network.fetchPaymentMethods { result: StoreConfigListResponse? ->
                scope.launch { result?.let { repository.emitPaymentMethods(it.payload) }; repository.emitIsLoading(false) }
            }
        }
    }

    fun fetchPaymentGateways() {
        scope.launch {
            repository.emitIsLoading(true)
            network.fetchPaymentGateways { result: StoreConfigListResponse? ->
                scope.launch { result?.let { repository.emitPaymentGateways(it.payload) }; repository.emitIsLoading(false) }
            }
        }
    }

    companion object {
        private const val TAG = "StoreConfigHandler"
        /**
         * Returns whatever instance Koin is set up to provide for this type.
         */
        fun shared(): StoreConfigHandler = KoinPlatform.getKoin().get()
    }
}
