package com.seldaro.commerce.feature.notification.template.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.template.network.NotificationTemplateRenderResponse
import com.seldaro.core.feature.notification.template.network.PreviewNotificationTemplateRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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

/** Scoped HTTP client for template admin preview (host from [seldaroClient]). */
class NotificationTemplateNetwork
  : BaseNetwork(),
  INotificationTemplateNetwork {

  private fun url(action: String): String = AppConstants.getUrl(
    ApiEndPoints.Notification.ApiTemplate.template,
    action
  )

  override suspend fun previewAsync(
    request: PreviewNotificationTemplateRequest
  ): Result<NotificationTemplateRenderResponse> {
    // A fresh key is minted on every call, so two separate previewAsync calls never share an
    // Idempotency-Key.
    val idempotencyKey = IdempotencyKey.fresh()
    val tag = "NotificationTemplateNetwork"
    val method = "preview"
    val json = getDecoder()
    return try {
      val response: HttpResponse = seldaroClient.post(url("preview")) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
      }
      val statusCode = response.status.value
      // A failed capped read is passed through unchanged by onFailure.
      readCappedResponseBody(response, tag, method)
        .fold(
          onSuccess = { body ->
            when {
              // Status is checked before blankness, so an error response with an empty body still
              // maps through apiErrorForErrorBody.
              !response.status.isSuccess() -> {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                Result.failure(apiErrorForErrorBody(statusCode, body))
              }
              // A 2xx with a blank body becomes empty_response instead of a decode failure.
              body.isBlank() -> {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(
                  ApiError.Server(
                    code = "empty_response",
                    message = "Server returned empty response",
                    httpCode = statusCode,
                  ),
                )
              }
              else -> {
                try {
                  val decoded = json.decodeFromString(NotificationTemplateRenderResponse.serializer(), body)
                  SeldaroLogger.d(tag, "$method: success")
                  Result.success(decoded)
                } catch (decodeError: CancellationException) {
                  // Rethrown before the generic Exception catch so cancellation during decoding is
                  // not reported as decode_error.
                  throw decodeError
                } catch (e: Exception) {
                  SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                  Result.failure(
                    ApiError.Server(
                      code = "decode_error",
                      message = "Response could not be decoded: ${e.message}",
                      httpCode = statusCode,
                    ),
                  )
                }
              }
            }
          },
          onFailure = { Result.failure(it) },
        )
    } catch (ce: CancellationException) {
      // Cancellation must be rethrown ahead of the Throwable catch below, or coroutine
      // cancellation would be swallowed into a Result.
      throw ce
    } catch (e: ResponseException) {
      Result.failure(apiErrorForResponseException(e, tag, method))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
      Result.failure(
        ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
      )
    } catch (e: IOException) {
      SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
      Result.failure(
        ApiError.Network(
          code = "network_error",
          message = e.message ?: "Network I/O error",
          cause = e,
        ),
      )
    } catch (e: Throwable) {
      // Every remaining error becomes a Result, so only cancellation escapes this method.
      SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
      Result.failure(
        ApiError.Network(
          code = "network_error",
          message = e.message ?: "Network request failed",
          cause = e,
        ),
      )
    }
  }
}
