package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.preferences.network.NotificationPreferencesResponse
import com.seldaro.core.feature.notification.preferences.network.UpdateNotificationPreferencesRequest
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
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

internal class NotificationPreferencesNetwork : INotificationPreferencesNetwork {
  private val json: Json = AppJson.json

  /**
   * @param request typed body forwarded to the backend.
   * @return Result.success(model) | Result.failure(throwable)
   * @functional i) Emits a single POST.
   * ii) Adds a fresh [IdempotencyKey] per call as the Idempotency-Key header.
   * iii) Returns Result.failure on any error (transport, 4xx/5xx, or decode failure); cancellation is rethrown.
   */
  override suspend fun updatePreferencesAsync(
    request: UpdateNotificationPreferencesRequest,
  ): Result<NotificationPreferencesResponse> {
    // One key is made per call, outside runCatching, so a retry by the caller sends a new key
    // rather than reusing this one.
    val idempotencyKey = IdempotencyKey.fresh()
    return runCatching {
      val response =
        seldaroClient.request(apiUrl(UPDATE_PREFERENCES)) {
          method = HttpMethod.Post
          contentType(ContentType.Application.Json)
          header("Idempotency-Key", idempotencyKey)
          setBody(request)
        }
      val httpCode = response.status.value
      // The body is read before the status check so error responses can be mapped from their body.
      // These early returns leave the whole function and skip the fold below, so their failures
      // are returned unmapped.
      val raw = response.readCappedResponseBody(TAG, "updatePreferences").getOrElse { return Result.failure(it) }
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(TAG, "updatePreferences: HTTP error ($httpCode)")
        return Result.failure(apiErrorForErrorBody(httpCode, raw))
      }
      // A blank 2xx body is a failure, not an empty model, and keeps the real HTTP status.
      if (raw.isBlank()) {
        SeldaroLogger.e(TAG, "updatePreferences: blank response body")
        return Result.failure(
          ApiError.Server(code = "empty_response", message = "Server returned empty response", httpStatus = httpCode),
        )
      }
      // Decoding is wrapped here so a bad 2xx body becomes decode_error with its status, instead
      // of reaching the fold as a generic network_error.
      try {
        val parsed = json.decodeFromString<NotificationPreferencesResponse>(raw)
        SeldaroLogger.d(TAG, "updatePreferences: success")
        parsed
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        SeldaroLogger.e(TAG, "updatePreferences: 2xx body failed to decode: ${e.message}", e)
        return Result.failure(
          ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpStatus = httpCode),
        )
      }
    }.fold(
      onSuccess = { Result.success(it) },
      onFailure = { t ->
        // Timeouts are IOExceptions, so they must be matched before the I/O branch.
        when (t) {
          is CancellationException -> throw t

          is ResponseException -> {
            Result.failure(apiErrorForResponseException(t, TAG, "updatePreferences"))
          }

          is HttpRequestTimeoutException -> {
            SeldaroLogger.e(TAG, "updatePreferences timed out: ${t.message}", t)
            Result.failure(ApiError.Timeout(message = t.message ?: "Request timed out", cause = t))
          }

          is IOException -> {
            SeldaroLogger.e(TAG, "updatePreferences I/O error: ${t.message}", t)
            Result.failure(
              ApiError.Network(code = "network_error", message = t.message ?: "Network I/O error", cause = t),
            )
          }

          else -> {
            // Any other throwable is reported as network_error, so callers see only ApiError
            // failures from this path.
            SeldaroLogger.e(TAG, "updatePreferences failed: ${t.message}", t)
            Result.failure(
              ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t),
            )
          }
        }
      },
    )
  }

  private companion object {
    private const val TAG = "NotificationPreferencesNetwork"
    private const val UPDATE_PREFERENCES = "UPDATE_PREFERENCES"
  }
}
