package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.appbuild.network.AppReleaseListResponse
import com.seldaro.core.feature.appbuild.network.TriggerBuildRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppBuildNetwork : IAppBuildNetwork {

    companion object {
        fun shared(): AppBuildNetwork = SeldaroKoin.get()

        private const val TAG = "AppBuildNetwork"

        private const val TRIGGER_DEBOUNCE_MS = 5_000L
    }

    private val json = AppJson.json

    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))
    private val inflightTriggersMutex = Mutex()
    private val inflightTriggers = mutableMapOf<String, Deferred<AppReleaseListResponse?>>()

    private fun triggerKey(request: TriggerBuildRequest): String = "${request.businessId}|${request.buildConfigId}"

    // Collapses concurrent triggers for the same business and build config into one request.
    private suspend fun triggerOrJoin(request: TriggerBuildRequest): AppReleaseListResponse? {
        val key = triggerKey(request)
        // Lookup and insert share one lock, so two concurrent callers with the same key cannot
        // both start a request.
        val deferred = inflightTriggersMutex.withLock {
            inflightTriggers[key]?.let {
                SeldaroLogger.d(TAG, "triggerBuild: joining in-flight request for $key")
                return@withLock it
            }
            // Runs in the class scope rather than the caller's, so a cancelled caller does not
            // cancel the request others have joined.
            scope.async {
                val client = seldaroClient
                val response = client.post(releaseUrl("TRIGGER_BUILD")) {
                    contentType(ContentType.Application.Json)
                    // Each new request gets a fresh key; joined callers reuse this single request.
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    setBody(json.encodeToString(TriggerBuildRequest.serializer(), request))
                }
                val text = response.bodyAsText()
                // A blank body yields null rather than a decode error.
                text.takeIf { it.isNotBlank() }?.let { json.decodeFromString<AppReleaseListResponse>(it) }
            }.also {
                inflightTriggers[key] = it
                scope.launch {
                    try {
                        it.await()
                    } finally {
                        // Holding the finished entry for TRIGGER_DEBOUNCE_MS means repeat triggers
                        // within 5 s get the same result, or the same exception, instead of
                        // starting another build.
                        delay(TRIGGER_DEBOUNCE_MS)
                        inflightTriggersMutex.withLock { inflightTriggers.remove(key) }
                    }
                }
            }
        }
        // Awaited outside the lock so other keys are not blocked while this request runs.
        return deferred.await()
    }

    private fun configUrl(action: String): String = SeldaroConfig.shared().getRestApiEndPointFor("/api/appbuild/config/", action)

    private fun releaseUrl(action: String): String = SeldaroConfig.shared().getRestApiEndPointFor("/api/appbuild/release/", action)
}
