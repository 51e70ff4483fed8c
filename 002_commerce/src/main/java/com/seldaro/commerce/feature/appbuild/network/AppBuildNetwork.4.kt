package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.appbuild.network.AppBuildConfigResponse
import com.seldaro.core.feature.appbuild.network.CreateAppBuildConfigRequest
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

/**
 * `IAppBuildNetwork` implementation over the shared
 * `com.seldaro.core.network.rest.seldaroClient`.
 *
 * A POST with a JSON body and a client-generated `Idempotency-Key` header;
 * the 2xx body is decoded on the success path, and every non-2xx / transport /
 * decode failure is mapped to a typed [ApiError]. Cancellation is rethrown.
 */
class AppBuildNetwork : IAppBuildNetwork {

  private val json = AppJson.json

  override suspend fun createConfigAsync(
    request: CreateAppBuildConfigRequest,
  ): Result<AppBuildConfigResponse> {
    // Client-generated, unique per attempt.
    val idempotencyKey = IdempotencyKey.fresh()
    val opName = "createConfig"
    return try {
      val response = seldaroClient.post(configUrl("CREATE")) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        // Encode explicitly with the shared `AppJson` and send a raw JSON string.
        setBody(json.encodeToString(CreateAppBuildConfigRequest.serializer(), request))
      }
      // Read the size-capped body as text before deserializing.
      val httpCode = response.status.value
      val bodyResult = response.readCappedResponseBody(
        logCategory = NETWORK_AUDIT_CATEGORY,
        logEventPrefix = opName,
      )
      // A failed or over-cap body read is returned as-is and takes priority over the status check,
      // so an unreadable error body yields the read error, not an HTTP error.
      val bodyError = bodyResult.exceptionOrNull()
      if (bodyError != null) return Result.failure(bodyError)
      val rawBody = bodyResult.getOrThrow()

      // The body is read before this check so a non-2xx error body can be parsed into a typed
      // error.
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(NETWORK_AUDIT_CATEGORY, "$opName: HTTP error ($httpCode)")
        return Result.failure(apiErrorForErrorBody(httpCode, rawBody))
      }

      // A blank 2xx body gets its own empty_response error instead of falling through to a decode
      // failure.
      if (rawBody.isBlank()) {
        SeldaroLogger.e(NETWORK_AUDIT_CATEGORY, "$opName: blank response body")
        return Result.failure(
          ApiError.Server(
            code = "empty_response",
            message = "Server returned empty response",
            httpCode = httpCode,
          ),
        )
      }

      try {
        val decoded = json.decodeFromString(
          AppBuildConfigResponse.serializer(),
          rawBody,
        )
        SeldaroLogger.d(NETWORK_AUDIT_CATEGORY, "$opName: success")
        Result.success(decoded)
      } catch (ce: CancellationException) {
        throw ce
      } catch (e: Exception) {
        SeldaroLogger.e(
          NETWORK_AUDIT_CATEGORY,
          "$opName: 2xx body failed to decode: ${e.message}",
          e,
        )
        Result.failure(
          ApiError.Server(
            code = "decode_error",
            message = "Response could not be decoded: ${e.message}",
            httpCode = httpCode,
          ),
        )
      }
    } catch (ce: CancellationException) {
      throw ce
    } catch (e: ResponseException) {
      Result.failure(apiErrorForResponseException(e, NETWORK_AUDIT_CATEGORY, opName))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(NETWORK_AUDIT_CATEGORY, "$opName timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(NETWORK_AUDIT_CATEGORY, "$opName I/O error: ${e.message}", e)
      Result.failure(
        ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
      )
    } catch (t: Throwable) {
      SeldaroLogger.e(NETWORK_AUDIT_CATEGORY, "$opName failed: ${t.message}", t)
      Result.failure(
        ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t),
      )
    }
  }
}

/**
 * Log tag for the app-build config client, written via [SeldaroLogger].
 */
private const val NETWORK_AUDIT_CATEGORY = "AppBuildNetwork"
