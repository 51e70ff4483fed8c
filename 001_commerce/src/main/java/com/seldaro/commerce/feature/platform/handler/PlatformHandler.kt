/*
 * Loads platform data into a shared repository. Each public call launches a coroutine that sets
 * the repository's loading flag and asks the network layer for data through a callback. The
 * callback launches again to publish the result and clear the flag. The repository, network and
 * shared instance all come from Koin's root scope, so Koin must be started before this class is
 * built.
 */
package com.seldaro.commerce.feature.platform.handler

import com.seldaro.commerce.feature.platform.network.PlatformNetwork
import com.seldaro.commerce.feature.platform.repository.PlatformRepository
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class PlatformHandler {

    private val repository: PlatformRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    private val network: PlatformNetwork = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    companion object {
        private const val TAG = "PlatformHandler"

        fun shared(): PlatformHandler {
           return KoinPlatform.getKoin().scopeRegistry.rootScope.get()
        }
    }

    /**
     * SupervisorJob keeps one failed launch, including those started from callbacks, from
     * cancelling later fetches; failures go to the logging handler.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    fun getRepository(): PlatformRepository = repository

    fun fetchAll
                () {
        scope.launch {
            repository.emitIsLoading(true)
            // The callback starts a new launch, so the emits run in this scope with its dispatcher
            // and logging handler rather than on whatever thread calls back.
            network.retrieve { result ->
                scope.launch {
                    // A null result publishes an empty list, so observers see no platforms instead
                    // of the earlier list.
                    repository.emitPlatforms(result?.payload ?: emptyList())
                    // The loading flag is cleared on success and on a null result alike.
                    repository.emitIsLoading(false)
                    if (result != null) {
                        SeldaroLogger.d(TAG, "fetchAll: success, ${result.payload.size} platforms")
                    } else {
                        SeldaroLogger.e(TAG, "fetchAll: null result")
                    }
                }
            }
        }
    }

    fun findById(id: String) {
        scope.launch {
            repository.emitIsLoading(true)
            network.find(id) { result ->
                scope.launch {
                    // A null result or a null payload emits null, which clears the current
                    // selection.
                    repository.emitSelectedPlatform(result?.payload)
                    repository.emitIsLoading(false)
                    // Success here requires a payload, not just a result, unlike the check in
                    // fetchAll.
                    if (result?.payload != null) {
                        SeldaroLogger.d(TAG, "findById: success")
                    } else {
                        SeldaroLogger.e(TAG, "findById: null result")
                    }
                }
            }
        }
    }
}
