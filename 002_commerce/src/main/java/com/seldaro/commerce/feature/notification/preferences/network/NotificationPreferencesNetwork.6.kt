package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.preferences.network.CreateNotificationPreferencesRequest
import com.seldaro.core.feature.notification.preferences.network.NotificationPreferencesResponse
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

internal class NotificationPreferencesNetwork : INotificationPreferencesNetwork {

    private val json: Json = AppJson.json

    // Creates notification preferences over HTTP and turns the outcome into a Result.
    override suspend fun createPreferencesAsync(
        request: CreateNotificationPreferencesRequest,
    ): Result<NotificationPreferencesResponse> {
        // A new key is made on every call, so calling this method again after a failure sends a
        // different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationPreferencesNetwork"
        val method = "createPreferences"

        return try {
            val httpResponse = seldaroClient.post(apiUrl("CREATE_PREFERENCES")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = httpResponse.status.value
            val bodyResult = httpResponse.readCappedResponseBody(tag, method)
            // A failed capped read is returned as-is, before the status is checked, so an
            // oversized error body never reaches apiErrorForErrorBody.
            bodyResult.exceptionOrNull()?.let { cap -> return Result.failure(cap) }
            val body = bodyResult.getOrThrow()
            // Status is checked before blankness, so an empty error body still maps by its status
            // code.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        code,
                    ),
                )
            }
            try {
                val result = json.decodeFromString(
                    NotificationPreferencesResponse.serializer(),
                    body,
                )
                SeldaroLogger.d(tag, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (decodeEx: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${decodeEx.message}", decodeEx)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${decodeEx.message}",
                        code,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

}
