/*
 * Loads platform data through a callback-based network layer and publishes it into a shared
 * repository. Each call launches on a background scope, raises the loading flag and starts a
 * request. When the callback fires, it launches again to emit the payload and lower the flag.
 * Callers read results from the repository's state, not from return values.
 */
package com.seldaro.commerce.feature.platform.handler

import com.seldaro.commerce.feature.platform.network.PlatformNetwork
import com.seldaro.commerce.feature.platform.repository.PlatformRepository
import com.seldaro.core.feature.platform.network.PlatformListResponse
import com.seldaro.core.feature.platform.network.PlatformResponse
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PlatformHandler {
    companion object {
        private const val TAG = "PlatformHandler"
        fun shared(): PlatformHandler = org.koin.mp.KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }

    val repository = org.koin.mp.KoinPlatform.getKoin().scopeRegistry.rootScope.get<PlatformRepository>()
    private val network = org.koin.mp.KoinPlatform.getKoin().scopeRegistry.rootScope.get<PlatformNetwork>()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and failures go to the
     * logging handler.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    /**
     * A null response or null payload publishes an empty list.
     */
    fun fetchAll() {
        scope.launch {
            repository.emitIsLoading(true)
            // The network callback is not suspending, so the result is handled in a new coroutine
            network.retrieve { result: PlatformListResponse? -> scope.launch { repository.emitPlatforms(result?.payload ?: emptyList()); repository.emitIsLoading(false) } }
        }
    }

    fun findById(id: String) {
        scope.launch {
            repository.emitIsLoading(true)
            // A null response publishes null as the selected platform.
            network.find(id) { response: PlatformResponse? -> scope.launch { repository.emitSelectedPlatform(response?.payload); repository.emitIsLoading(false) } }
        }
    }

}
