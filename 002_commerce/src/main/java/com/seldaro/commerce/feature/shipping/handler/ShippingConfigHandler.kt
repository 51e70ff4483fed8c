/*
 * Drives shipping configuration fetch, create and update requests and hands their results to a
 * repository. Each public call launches a coroutine that first emits a loading flag through the
 * repository, then passes a request to the network layer with a callback. The callback relaunches
 * on the same scope to deliver the response to the matching repository method. Observers therefore
 * read state from the repository, since these calls return immediately.
 */
package com.seldaro.commerce.feature.shipping.handler

import com.seldaro.commerce.feature.shipping.network.ShippingConfigNetwork
import com.seldaro.commerce.feature.shipping.repository.ShippingConfigRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.shipping.network.CreateShippingConfigRequest
import com.seldaro.core.feature.shipping.network.RetrieveShippingConfigRequest
import com.seldaro.core.feature.shipping.network.UpdateShippingConfigRequest
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ShippingConfigHandler {
    val repository: ShippingConfigRepository = SeldaroKoin.get()
    private val network: ShippingConfigNetwork = SeldaroKoin.get()
    /**
     * SupervisorJob keeps one failed request from cancelling the scope and later requests, and the
     * handler logs uncaught failures under TAG.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    fun fetchConfig(businessId: String, storeId: String = "") {
        scope.launch {
            repository.emitIsLoading(true)
            val request = RetrieveShippingConfigRequest(
                businessId = businessId,
                storeId = storeId
            )
            network.retrieve(request) { req ->
                scope.launch {
                    // Relaunching moves delivery off the network callback's thread onto this
                    // scope's Default dispatcher and exception handler.
                    repository.shippingConfigFetched(req)
                }
            }
        }
    }

    fun createConfig(request: CreateShippingConfigRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) { res ->
                scope.launch {
                    repository.shippingConfigCreated(res)
                }
            }
        }
    }

    fun updateConfig(request: UpdateShippingConfigRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) { res ->
                scope.launch {
                    repository.shippingConfigUpdated(res)
                }
            }
        }
    }

    companion object {
        private const val TAG = "ShippingConfigHandler"
        /**
         * Resolves the handler from SeldaroKoin instead of constructing one.
         */
        fun shared() : ShippingConfigHandler = let { SeldaroKoin.get() }
    }
}
