package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.feature.appbuild.network.AppBuildConfigListResponse
import com.seldaro.core.feature.appbuild.network.AppBuildConfigResponse
import com.seldaro.core.feature.appbuild.network.AppReleaseListResponse
import com.seldaro.core.feature.appbuild.network.AppReleaseResponse
import com.seldaro.core.feature.appbuild.network.TriggerBuildRequest
import com.seldaro.core.feature.appbuild.network.UpdateAppBuildConfigRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.contentType
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable

/**
 * Every call returns at once and reports through onResult. Transport errors, non-2xx status, blank
 * bodies and decode failures all end in onResult(null), so null does not tell the cause apart.
 */
class AppBuildNetwork : IAppBuildNetwork {

    internal val json = AppJson.json

    /**
     * SupervisorJob keeps one failed request from cancelling the others. The handler logs anything
     * that escapes a launch. Callbacks run on a Dispatchers.Default worker, not the main thread,
     * so callers must switch threads before touching UI.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("AppBuildNetwork")
    )

    // ── updateConfig ─────────────────────────────────────────────────────────

    override fun updateConfig(
        request: UpdateAppBuildConfigRequest,
        onResult: (AppBuildConfigResponse?) -> Unit,
    ) {
        scope.launch {
            try {
                // A new key is made on each call, so two separate calls with the same request are
                // never matched by key.
                val idempotencyKey = IdempotencyKey.fresh()
                val resp = seldaroClient.post(configUrl("UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(UpdateAppBuildConfigRequest.serializer(), request))
                }
                val payload = resp.bodyAsText()
                // A blank body is rejected before the status is checked, so a blank error response
                // is logged here rather than as an HTTP failure.
                if (payload.isNullOrBlank()) {
                    SeldaroLogger.e("AppBuildNetwork", "updateConfig: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("AppBuildNetwork", "updateConfig: success")
                if (!resp.status.isSuccess()) {
                    SeldaroLogger.e("AppBuildNetwork", "updateConfig: HTTP ${resp.status.value}")
                    onResult(null)
                    return@launch
                }
                // The nullable serializer turns a literal JSON null body into a null result
                // instead of a decode exception.
                onResult(json.decodeFromString(AppBuildConfigResponse.serializer().nullable, payload))
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine stops normally. A cancelled request
                // never calls onResult, so callers must not wait on it for cleanup.
                if (e is CancellationException) throw e
                SeldaroLogger.e("AppBuildNetwork", "updateConfig failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    // ── deleteConfig ─────────────────────────────────────────────────────────

    override fun deleteConfig(
        id: String,
        businessId: String,
        onResult: (AppBuildConfigResponse?) -> Unit,
    ) {
        scope.launch {
            try {
                val resp = seldaroClient.post(configUrl("DELETE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    parameter("id", id)
                    parameter("businessId", businessId)
                }
                val payload = resp.bodyAsText()
                // One check covers both a blank body and a non-2xx status. The logged status can
                // therefore be a success code when only the body was blank.
                if (payload.isBlank() || !resp.status.isSuccess()) {
                    SeldaroLogger.e("AppBuildNetwork", "deleteConfig: HTTP ${resp.status.value}")
                    onResult(null)
                    return@launch
                }
                onResult(json.decodeFromString(AppBuildConfigResponse.serializer().nullable, payload))
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("AppBuildNetwork", "deleteConfig failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    // ── retrieveConfigs ──────────────────────────────────────────────────────

    override fun retrieveConfigs(
        businessId: String,
        storeId: String,
        onResult: (AppBuildConfigListResponse?) -> Unit,
    ) {
        scope.launch {
            try {
                // This read-only GET sends no idempotency key, unlike the POST calls.
                val resp = seldaroClient.get(configUrl("LIST")) {
                    parameter("businessId", businessId)
                    parameter("storeId", storeId)
                }
                val payload = resp.bodyAsText()
                if (payload.isBlank() || !resp.status.isSuccess()) {
                    SeldaroLogger.e("AppBuildNetwork", "retrieveConfigs: HTTP ${resp.status.value}")
                    onResult(null)
                    return@launch
                }
                onResult(json.decodeFromString(AppBuildConfigListResponse.serializer().nullable, payload))
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("AppBuildNetwork", "retrieveConfigs failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    // ── triggerBuild ─────────────────────────────────────────────────────────

    override fun triggerBuild(
        request: TriggerBuildRequest,
        onResult: (AppReleaseListResponse?) -> Unit,
    ) {
        scope.launch {
            try {
                // Starts a new build or joins one already in flight for the same request.
                val result = triggerOrJoin(request)
                // A null result is only logged and is still passed to onResult. Callers cannot
                // tell a missing payload from a thrown failure.
                if (result == null) {
                    SeldaroLogger.e("AppBuildNetwork", "triggerBuild: null response or payload")
                } else {
                    SeldaroLogger.d("AppBuildNetwork", "triggerBuild: success")
                }
                onResult(result)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("AppBuildNetwork", "triggerBuild failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    // ── getReleases ──────────────────────────────────────────────────────────

    override fun getReleases(
        buildConfigId: String,
        businessId: String,
        limit: Int,
        onResult: (AppReleaseListResponse?) -> Unit,
    ) {
        scope.launch {
            try {
                val resp = seldaroClient.get(configUrl("RELEASES")) {
                    parameter("buildConfigId", buildConfigId)
                    parameter("businessId", businessId)
                    // The limit is sent as given. No range is checked here, so zero or negative
                    // values reach the server unchanged.
                    parameter("limit", limit)
                }
                val payload = resp.bodyAsText()
                if (payload.isBlank() || !resp.status.isSuccess()) {
                    SeldaroLogger.e("AppBuildNetwork", "getReleases: HTTP ${resp.status.value}")
                    onResult(null)
                    return@launch
                }
                onResult(json.decodeFromString(AppReleaseListResponse.serializer().nullable, payload))
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("AppBuildNetwork", "getReleases failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    // ── cancelBuild ──────────────────────────────────────────────────────────

    override fun cancelBuild(
        releaseId: String,
        businessId: String,
        onResult: (AppReleaseResponse?) -> Unit,
    ) {
        scope.launch {
            try {
                // The ids go as query parameters, not in the body, even though the JSON content
                // type is set.
                val resp = seldaroClient.post(configUrl("CANCEL")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    parameter("releaseId", releaseId)
                    parameter("businessId", businessId)
                }
                val payload = resp.bodyAsText()
                if (payload.isBlank() || !resp.status.isSuccess()) {
                    SeldaroLogger.e("AppBuildNetwork", "cancelBuild: HTTP ${resp.status.value}")
                    onResult(null)
                    return@launch
                }
                onResult(json.decodeFromString(AppReleaseResponse.serializer().nullable, payload))
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("AppBuildNetwork", "cancelBuild failed: ${e.message}", e)
                onResult(null)
            }
        }
    }
}
