package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.preferences.network.NotificationChannelListResponse
import com.seldaro.core.feature.notification.preferences.network.RetrieveNotificationChannelsRequest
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
import kotlinx.serialization.json.Json

/**
 * Ktor [INotificationPreferencesNetwork] adapter for the Commerce notification-channels surface.
 *
 * Each call POSTs a JSON body with a fresh `Idempotency-Key` header, reads the response
 * through the capped safe read and maps every failure into a [Result] carrying an [ApiError].
 */
public class NotificationPreferencesNetwork : INotificationPreferencesNetwork {

    private val json: Json = AppJson.json

    override suspend fun retrieveChannelsAsync(
        businessId: String,
        type: String,
    ): Result<NotificationChannelListResponse> {
        // A new key is generated on every call, so two separate calls never share one.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "retrieveChannels"
        return try {
            val response: HttpResponse = seldaroClient.post(apiUrl("RETRIEVE_CHANNELS")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(
                    RetrieveNotificationChannelsRequest(
                        businessId = businessId,
                        type = type,
                    ),
                )
            }
            val httpCode = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body. A failed capped read returns its own failure directly.
            val body = readCappedResponseBody(response, TAG, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode),
                )
            } else {
                try {
                    val decoded = json.decodeFromString<NotificationChannelListResponse>(body)
                    SeldaroLogger.d(TAG, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Same rule inside the decode block: the Exception catch below must not turn
                    // cancellation into a decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            httpCode,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            // Rethrow cancellation so coroutine cancellation propagates instead of becoming a
            // failed Result. This catch must stay ahead of the Throwable catch, which would
            // otherwise swallow it.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t),
            )
        }
    }

    private companion object {
        const val TAG = "NotificationPreferencesNetwork"
    }
}
