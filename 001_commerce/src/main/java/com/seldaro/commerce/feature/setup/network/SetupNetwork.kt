/*
 * Posts an empty JSON body to the setup sync endpoint and reduces the reply to a Result.
 * syncSetupAsync makes the request and maps non-2xx statuses and blank bodies to ApiError.Server
 * failures. syncSetup launches it on a private background scope and passes the callback only true
 * or false.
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
 * KMP network service for setup operations.
 *
 * Uses seldaroClient (Ktor HttpClient) directly, builds URLs via SeldaroConfig,
 * and exposes a callback-based `syncSetup` alongside the suspend `syncSetupAsync`.
 */
class SetupNetwork : ISetupNetwork {

    companion object {
        /**
         * The instance is resolved from Koin, so it must be registered there before use.
         */
        fun shared(): SetupNetwork = KoinPlatform.getKoin().get()
        private const val TAG = "SetupNetwork"
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later syncSetup calls
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    private fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/setup/", action)

    override fun syncSetup(onResult: (Boolean) -> Unit) {
        scope.launch {
            val result = syncSetupAsync()
            // Every failure becomes false, so the caller cannot tell HTTP errors, a blank body and
            // exceptions apart; the callback runs on a Default dispatcher thread.
            onResult(result.getOrDefault(false))
        }
    }

    suspend fun syncSetupAsync(): Result<Boolean> = try {
        // A key is obtained on each call rather than stored, so every invocation sends its own
        // Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(url("sync")) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody("{}")
        }
        if (!response.status.isSuccess()) {
            SeldaroLogger.e(TAG, "syncSetup: HTTP ${response.status.value}")
            Result.failure(
                ApiError.Server(
                    code = "sync_failed",
                    message = "Setup sync failed (HTTP ${response.status.value})",
                    status = response.status.value
                )
            )
        } else {
            val data = response.bodyAsText()
            // A 2xx reply still fails when its body is blank; any non-blank text succeeds without
            // being parsed.
            if (data.isBlank()) {
                SeldaroLogger.e(TAG, "syncSetup: blank response body")
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = response.status.value
                    )
                )
            } else {
                SeldaroLogger.d(TAG, "syncSetup: success")
                Result.success(true)
            }
        }
    } catch (c: CancellationException) {
        // Cancellation is rethrown so the Throwable catch below does not turn a cancelled
        // coroutine into an ordinary failure Result.
        throw c
    } catch (t: Throwable) {
        SeldaroLogger.e(TAG, "syncSetup failed: ${t.message}", t)
        Result.failure(t)
    }
}
