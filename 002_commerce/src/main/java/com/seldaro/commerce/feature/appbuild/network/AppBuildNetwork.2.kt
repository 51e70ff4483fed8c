package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.feature.appbuild.network.AppBuildConfigResponse
import com.seldaro.core.feature.appbuild.network.CreateAppBuildConfigRequest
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
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

// Creates app build configs: sends the request over HTTP, checks the reply and passes
// the decoded result to the callback.
class AppBuildNetwork : IAppBuildNetwork {

    internal val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed call from cancelling the scope, so later calls can still
     * launch.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("AppBuildNetwork")
    )

    /**
     * The request runs on a Dispatchers.Default thread, and onResult is called there, not on the
     * caller's thread. Any failure reaches onResult as null.
     */
    override fun createConfig(
        request: CreateAppBuildConfigRequest,
        onResult: (AppBuildConfigResponse?) -> Unit
    ) {
        scope.launch {
            try {
                // A fresh key per call lets the server detect duplicate submissions
                val idempotencyKey = IdempotencyKey.fresh()

                val response = seldaroClient.post(configUrl("CREATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(CreateAppBuildConfigRequest.serializer(), request))
                }
                // An empty or whitespace-only body counts as no result, whatever the HTTP status.
                val rawText = response.bodyAsText().takeIf { it.isNotBlank() }
                if (rawText == null) {
                    SeldaroLogger.e("AppBuildNetwork", "createConfig: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("AppBuildNetwork", "createConfig: success")
                if (response.status.isSuccess()) {
                    // The nullable serializer turns a literal JSON null body into a null result
                    // instead of an exception.
                    val decoded = json.decodeFromString(AppBuildConfigResponse.serializer().nullable, rawText)
                    onResult(decoded)
                } else {
                    SeldaroLogger.e("AppBuildNetwork", "createConfig: HTTP ${response.status.value}")
                    onResult(null)
                }

            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine actually stops instead of reporting
                // null as a failed request.
                if (e is CancellationException) throw e
                SeldaroLogger.e("AppBuildNetwork", "createConfig failed: ${e.message}", e)
                onResult(null)
            }
        }
    }
}
