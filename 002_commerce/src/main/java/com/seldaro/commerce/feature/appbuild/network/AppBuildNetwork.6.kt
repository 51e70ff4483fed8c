package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.appbuild.network.AppBuildConfigResponse
import com.seldaro.core.feature.appbuild.network.DeleteAppBuildConfigRequest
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

class AppBuildNetwork : IAppBuildNetwork {

    private val json = AppJson.json

    /**
     * Sends the delete request for an app build config and maps the outcome
     * (success, HTTP error, blank body, decode failure, timeout, I/O and other errors)
     * to a Result.
     */
    suspend fun deleteConfigAsync(
        id: String,
        businessId: String,
    ): Result<com.seldaro.core.feature.appbuild.network.AppBuildConfigResponse> {
        // A new key per call, so every invocation is a separate delete as far as the server's
        // de-duplication is concerned.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AppBuildNetwork"
        val method = "deleteConfig"

        return try {
            val response: HttpResponse =
                seldaroClient.post(
                    configUrl("DELETE"),
                ) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(
                        json.encodeToString(
                            DeleteAppBuildConfigRequest.serializer(),
                            DeleteAppBuildConfigRequest(id, businessId),
                        ),
                    )
                }
            val httpCode = response.status.value
            // The body is read under a size cap; a read failure is returned as-is and skips status
            // mapping.
            val rawBody = response.readCappedResponseBody(tag, method)
                .getOrElse { return Result.failure(it) }

            when {
                response.status.isSuccess() -> {
                    // A 2xx with a blank body is reported as "empty_response" rather than handed
                    // to the decoder.
                    if (rawBody.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
                    } else {
                        try {
                            val decoded =
                                json.decodeFromString(
                                    AppBuildConfigResponse.serializer(),
                                    rawBody,
                                )
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so the coroutine stops instead of ending up
                            // as a failed Result.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    httpCode,
                                ),
                            )
                        }
                    }
                }
                else -> {
                    SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                    Result.failure(apiErrorForErrorBody(httpCode, rawBody))
                }
            }
        } catch (e: CancellationException) {
            // This handler must stay first; the broader catches below would otherwise swallow
            // cancellation.
            throw e
        } catch (e: ResponseException) {
            // Covers clients that throw on non-2xx statuses instead of returning the response.
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's timeout exception is an IOException, so this handler must stay above the
            // IOException one.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (t: Throwable) {
            // Catch-all: any other error still becomes a failed Result with code "network_error"
            // and is never thrown.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t),
            )
        }
    }

}
