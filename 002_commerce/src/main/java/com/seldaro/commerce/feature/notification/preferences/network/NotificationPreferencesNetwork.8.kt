package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.preferences.network.NotificationPreferencesResponse
import com.seldaro.core.feature.notification.preferences.network.RetrieveNotificationPreferencesRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

class NotificationPreferencesNetwork : INotificationPreferencesNetwork {

    private val json: Json = AppJson.json

    // Posts the request, reads the capped body, decodes it and maps every failure to a Result.
    override suspend fun retrievePreferencesAsync(userId: String): Result<NotificationPreferencesResponse> {
        // One key is created per call and sent with this single request.
        val idempotencyKey =
            IdempotencyKey.fresh()

        try {
            val response = seldaroClient.post {
                url(apiUrl("RETRIEVE_PREFERENCES"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(RetrieveNotificationPreferencesRequest(userId = userId))
            }

            val statusCode = response.status.value
            // The body is read before the status check so that non-2xx responses can be classified
            // from it. The return inside getOrElse exits the whole function and passes the read
            // failure through as it is.
            val responseBody = response.readCappedResponseBody(TAG, "retrievePreferences").getOrElse {
                return Result.failure(it)
            }

            // This handles non-2xx responses that reach here without the client throwing. The body
            // read above is reused.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrievePreferences: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, responseBody))
            }

            // A 2xx response with a blank body is reported as an explicit Server ApiError
            // instead of a decode failure.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "retrievePreferences: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode,
                    )
                )
            }

            // Only decoding sits in this inner try, so a decode failure becomes decode_error
            // rather than reaching the outer generic network_error handler.
            return try {
                val result = json.decodeFromString<NotificationPreferencesResponse>(responseBody)
                SeldaroLogger.d(TAG, "retrievePreferences: success")
                Result.success(result)
            } catch (ce: java.util.concurrent.CancellationException) {
                throw ce
            } catch (e: Exception) {
                // A 2xx with an undecodable body (HTML error page, truncated JSON, etc.).
                SeldaroLogger.e(TAG, "retrievePreferences: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = statusCode,
                    )
                )
            }
        } catch (ce: java.util.concurrent.CancellationException) {
            // This must precede the Throwable catch, or cancellation would be reported as
            // network_error.
            throw ce
        } catch (e: ResponseException) {
            // Ktor may throw on a non-2xx response; classify the error from that response
            // instead of reporting a generic network error.
            return Result.failure(
                apiErrorForResponseException(e, TAG, "retrievePreferences")
            )
        } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
            // A timeout is reported as ApiError.Timeout instead of the generic network_error
            // below.
            SeldaroLogger.e(TAG, "retrievePreferences timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(cause = e, message = e.message ?: "Request timed out")
            )
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(TAG, "retrievePreferences I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error")
            )
        } catch (t: Throwable) {
            // Anything else, including Errors and request-building failures, is reported as
            // network_error.
            SeldaroLogger.e(TAG, "retrievePreferences failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network(code = "network_error", cause = t, message = t.message ?: "Network request failed")
            )
        }
    }

    companion object {
        private const val TAG = "NotificationPreferencesNetwork"
    }
}
