package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.appbuild.network.AppBuildConfigResponse
import com.seldaro.core.feature.appbuild.network.UpdateAppBuildConfigRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Ktor network layer for the app build configuration. Uses the shared
 * [seldaroClient] + [AppJson] + typed [ApiError] + [SeldaroLogger] tags.
 * Result-returning so call sites never crash on throw.
 *
 * A mutation ([updateConfigAsync]) attaches a FRESH [IdempotencyKey] as the
 * `Idempotency-Key` header and SENDS NO `X-Request-Id`. A non-2xx reply never
 * throws — it folds into a failed [Result].
 */
class AppBuildNetwork : IAppBuildNetwork {

    private val json: Json = AppJson.json

    override suspend fun updateConfigAsync(
        request: UpdateAppBuildConfigRequest,
    ): Result<AppBuildConfigResponse> {
        // Generated once per call, before the request is built. Every invocation of this method
        // sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "updateConfig"
        try {
            val response = seldaroClient.post(configUrl("UPDATE")) {
                contentType(ContentType.Application.Json)
                // The idempotency header is ALWAYS set; NO X-Request-Id is sent.
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(UpdateAppBuildConfigRequest.serializer(), request))
            }
            val statusCode = response.status.value

            val bodyResult = readCappedResponseBody(response, TAG, method)
            // The body is read before the status check so that error replies can also be mapped
            // from their body. A failed capped read returns its own error.
            val raw = bodyResult.getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, raw))
            }
            // A blank 2xx body gets its own empty_response error instead of reaching the decoder.
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode),
                )
            }
            return try {
                val decoded = json.decodeFromString<AppBuildConfigResponse>(raw)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(decoded)
            } catch (e: Exception) {
                // CancellationException is an Exception, so it must be rethrown here or a
                // cancelled coroutine would be reported as a decode_error.
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Listed before the Throwable catch so cancellation still propagates instead of
            // folding into a failed Result.
            throw e
        } catch (e: ResponseException) {
            // Reached only when the client throws on non-2xx. Mapping goes through the same shared
            // helper family as the error-body path.
            return Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(cause = e, fallbackMessage = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // The catch-all keeps the Result contract: nothing other than cancellation escapes
            // this method.
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    private companion object {
        const val TAG = "AppBuildNetwork"
    }
}
