package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.preferences.network.CreateNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.NotificationChannelResponse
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

import kotlinx.serialization.json.Json

class NotificationPreferencesNetwork : INotificationPreferencesNetwork {
    private val json: Json = AppJson.json

    // ── Channels ─────────────────────────────────────────────────────────────

    suspend fun createChannelAsync(request: CreateNotificationChannelRequest): Result<NotificationChannelResponse> {
        // The key is created once per call, so a new call is treated as a separate create by the
        // server.
        val key = IdempotencyKey.fresh()
        val tag = "NotificationPreferencesNetwork"
        val method = "createChannel"
        // The block yields the final Result itself, and getOrElse only handles exceptions thrown
        // out of it. Only the exception path is mapped to ApiError there.
        return runCatching {
            val response = seldaroClient.post(apiUrl("CREATE_CHANNEL")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val statusCode = response.status.value
            // The body is read for every status, so error responses can be mapped from their body
            // too. A failed read passes through unchanged.
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    if (response.status.isSuccess()) {
                        // A blank 2xx body is reported as "empty_response" rather than failing in
                        // the decoder as "decode_error".
                        if (body.isBlank()) {
                            SeldaroLogger.e(tag, "$method: blank response body")
                            return@runCatching Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", statusCode)
                            )
                        }
                        return@runCatching try {
                            val decoded = json.decodeFromString(NotificationChannelResponse.serializer(), body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                            )
                        }
                    }
                    SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                    return@runCatching Result.failure(apiErrorForErrorBody(statusCode, body))
                },
                onFailure = { return@runCatching Result.failure(it) },
            )
        }.getOrElse { throwable ->
            when {
                // Cancellation is checked first so it propagates instead of becoming an ApiError.
                throwable is CancellationException -> throw throwable
                throwable is ResponseException -> {
                    val err = apiErrorForResponseException(throwable, tag, method)
                    Result.failure(err)
                }
                // Ktor's timeout exception is an IOException, so this branch must come before the
                // IOException branch. Otherwise timeouts would be reported as ApiError.Network.
                throwable is HttpRequestTimeoutException -> {
                    SeldaroLogger.e(tag, "$method timed out: ${throwable.message}", throwable)
                    Result.failure(
                        ApiError.Timeout(message = throwable.message ?: "Request timed out", cause = throwable)
                    )
                }
                throwable is IOException -> {
                    SeldaroLogger.e(tag, "$method I/O error: ${throwable.message}", throwable)
                    Result.failure(
                        ApiError.Network("network_error", throwable.message ?: "Network I/O error", throwable)
                    )
                }
                else -> {
                    SeldaroLogger.e(tag, "$method failed: ${throwable.message}", throwable)
                    Result.failure(
                        ApiError.Network("network_error", throwable.message ?: "Network request failed", throwable)
                    )
                }
            }
        }
    }
}
