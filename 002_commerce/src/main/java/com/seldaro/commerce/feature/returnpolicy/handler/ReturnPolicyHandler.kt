/*
 * Runs return-policy retrieve, create and update calls in the background and publishes their
 * results through a shared repository. Each public method launches a coroutine that raises the
 * repository's loading flag and hands a request to the network layer. The network callback then
 * launches again to clear the flag and emit the returned config. Callers observe outcomes through
 * the repository, not through return values.
 */
package com.seldaro.commerce.feature.returnpolicy.handler

import com.seldaro.commerce.feature.returnpolicy.network.ReturnPolicyNetwork
import com.seldaro.commerce.feature.returnpolicy.repository.ReturnPolicyRepository
import com.seldaro.core.feature.returnpolicy.network.CreateReturnPolicyRequest
import com.seldaro.core.feature.returnpolicy.network.RetrieveReturnPolicyRequest
import com.seldaro.core.feature.returnpolicy.network.UpdateReturnPolicyRequest
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class ReturnPolicyHandler {

    companion object {
        private const val TAG = "ReturnPolicyHandler"

        /**
         * Returns whatever instance the Koin root scope holds for this type, so callers share one
         * registered handler rather than constructing their own.
         */
        fun shared(): ReturnPolicyHandler =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }

    val repository: ReturnPolicyRepository =
        KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    private val network: ReturnPolicyNetwork =
        KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    // Failures in launched jobs are logged and do not cancel sibling jobs.
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    fun fetchConfig(businessId: String, storeId: String = "") {
        scope.launch {
            repository.emitIsLoading(true)
            network.retrieve(RetrieveReturnPolicyRequest(businessId = businessId, storeId = storeId)) { config ->
                scope.launch {
                    repository.emitIsLoading(false)
                    repository.emitConfig(config)
                }
            }
        }
    }

    fun createConfig(request: CreateReturnPolicyRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) { config ->
                scope.launch {
                    repository.emitIsLoading(false)
                    repository.emitConfig(config)
                }
            }
        }
    }

    /**
     * Same loading-then-emit flow as fetchConfig, with the update request passed to the network
     * unchanged.
     */
    fun updateConfig(request: UpdateReturnPolicyRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) { config ->
                scope.launch {
                    repository.emitIsLoading(false)
                    repository.emitConfig(config)
                }
            }
        }
    }
}
