/*
 * Runs return-policy fetch, create and update requests in the background and publishes their
 * results through a shared repository. Each public call launches on one scope, sets loading to
 * true, then hands a callback to the network layer. That callback launches again to store the
 * returned config, clear loading and log whether the result was null. Observers read state from
 * the public repository rather than from return values.
 */
package com.seldaro.commerce.feature.returnpolicy.handler

import com.seldaro.commerce.feature.returnpolicy.network.ReturnPolicyNetwork
import com.seldaro.commerce.feature.returnpolicy.repository.ReturnPolicyRepository
import com.seldaro.core.feature.returnpolicy.network.CreateReturnPolicyRequest
import com.seldaro.core.feature.returnpolicy.network.RetrieveReturnPolicyRequest
import com.seldaro.core.feature.returnpolicy.network.UpdateReturnPolicyRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.koin.mp.KoinPlatform

class ReturnPolicyHandler {

    companion object {
        private const val TAG = "ReturnPolicyHandler"
        /**
         * Resolves the handler from Koin, so callers share whatever instance the container
         * provides.
         */
        fun shared(): ReturnPolicyHandler = KoinPlatform.getKoin().get()
    }

    /**
     * Public so that UI code can observe the config and loading state that this handler writes.
     */
    val repository: ReturnPolicyRepository = KoinPlatform.getKoin().get()
    private val network: ReturnPolicyNetwork = KoinPlatform.getKoin().get()
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others, so a crash in one
     * request does not stop later fetch, create or update calls; failures in launched jobs are
     * logged.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    /**
     * storeId defaults to an empty string when only a business is given.
     */
    fun fetchConfig(businessId: String, storeId: String = "") {
        scope.launch {
            repository.emitIsLoading(true)
            val request = RetrieveReturnPolicyRequest(businessId = businessId, storeId = storeId)
            network.retrieve(request) { config ->
                scope.launch {
                    // A null config is emitted too, so observers see the previous value replaced.
                    repository.emitConfig(config)
                    repository.emitIsLoading(false)
                    when (config) {
                        null -> SeldaroLogger.e(TAG, "fetchConfig: null result")
                        else -> SeldaroLogger.d(TAG, "fetchConfig: success")
                    }
                }
            }
        }
    }

    fun createConfig(request: CreateReturnPolicyRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) { config ->
                scope.launch {
                    repository.emitConfig(config)
                    // Loading is cleared by whichever call finishes first, even if other requests
                    // are still running.
                    repository.emitIsLoading(false)
                    when (config) {
                        null -> SeldaroLogger.e(TAG, "createConfig: null result")
                        else -> SeldaroLogger.d(TAG, "createConfig: success")
                    }
                }
            }
        }
    }

    fun updateConfig(request: UpdateReturnPolicyRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) { config ->
                scope.launch {
                    repository.emitConfig(config)
                    repository.emitIsLoading(false)
                    when (config) {
                        // A null result is logged as an error.
                        null -> SeldaroLogger.e(TAG, "updateConfig: null result")
                        else -> SeldaroLogger.d(TAG, "updateConfig: success")
                    }
                }
            }
        }
    }
}
