/*
 * Sends a setup sync request as a POST with an empty JSON body and turns the outcome into a
 * Result. The callback API runs the suspend call on a private background scope and reduces any
 * failure to false. Failures are logged and come back as ApiError.Server values or as the caught
 * throwable.
 */
package com.seldaro.commerce.feature.setup.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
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
import org.koin.mp.KoinPlatform

/**
 * Network callbacks for the Setup feature module.
 *
 * Endpoint base: /api/setup/
 *   - sync  POST
 *
 * Usage:
 *   SetupNetwork.shared().syncSetup { success -> ... }
 */
class SetupNetwork : ISetupNetwork {

    companion object {
        private const val TAG = "SetupNetwork"

        /** Resolves the instance from the root Koin scope. */
        fun shared(): SetupNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope's other launches; the
     * handler logs anything uncaught, such as an exception thrown inside onResult.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("SetupNetwork"))

    // ─── URL helpers ──────────────────────────────────────────────────────────
    private fun url(action: String) =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/setup/", action)

    // ─── Callback API ─────────────────────────────────────────────────────────

    override fun syncSetup(onResult: (Boolean) -> Unit) {
        // Every failure becomes false, and onResult runs on a Dispatchers.Default thread, not on
        // the caller's thread.
        scope.launch { onResult(syncSetupAsync().getOrDefault(false)) }
    }

    // ─── Suspend API ──────────────────────────────────────────────────────────

    /**
     * POST /api/setup/sync with an empty JSON body.
     * Returns true when the server answers with a success status and a non-blank body.
     */
    suspend fun syncSetupAsync(): Result<Boolean> {
        return try {
            // Each call makes its own key, so two separate syncSetup calls are never sent as the
            // same request.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url("sync")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody("{}")
            }
            // A non-2xx status, such as 500, returns at once without reading the body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "syncSetup: HTTP ${response.status.value}")
                return Result.failure(
                    ApiError.Server("sync_failed", "Setup sync failed (HTTP ${response.status.value})", response.status.value)
                )
            }
            val body = response.bodyAsText()
            // A success status with no content, such as 204, still fails here as "empty_response".
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "syncSetup: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", response.status.value))
            }
            SeldaroLogger.d(TAG, "syncSetup: success")
            Result.success(true)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "syncSetup failed: ${t.message}", t)
            Result.failure(t)
        }
    }
}
