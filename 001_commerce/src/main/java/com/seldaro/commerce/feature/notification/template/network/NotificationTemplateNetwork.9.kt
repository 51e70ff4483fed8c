package com.seldaro.commerce.feature.notification.template.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.template.network.NotificationTemplateRenderResponse
import com.seldaro.core.feature.notification.template.network.RenderNotificationTemplateRequest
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

class NotificationTemplateNetwork : BaseNetwork(), INotificationTemplateNetwork {

    // Posts the render request, reads the capped reply body and decodes it,
    // mapping each kind of failure to an ApiError result.
    override suspend fun renderAsync(request: RenderNotificationTemplateRequest): Result<NotificationTemplateRenderResponse> {
        val tag = "NotificationTemplateNetwork"
        val method = "render"
        // Created once per call, so this request carries a single key in its Idempotency-Key
        // header.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = getDecoder()
        var statusCode = 0
        // runCatching also catches coroutine cancellation, so the fold rethrows
        // CancellationException instead of turning it into an ApiError.
        return runCatching {
            val response: HttpResponse = seldaroClient.post(url("render")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            statusCode = response.status.value

            // A return here leaves renderAsync directly, so this failure skips the fold mapping
            // below. The body is read before the status check so an error reply's text can reach
            // apiErrorForErrorBody.
            val text = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error (${statusCode})")
                return Result.failure(apiErrorForErrorBody(statusCode, text))
            }
            // A 2xx reply with an empty or whitespace-only body becomes empty_response rather than
            // reaching the decoder.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = statusCode,
                    )
                )
            }
            val body = try {
                json.decodeFromString(NotificationTemplateRenderResponse.serializer(), text)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatus = statusCode,
                    )
                )
            }
            SeldaroLogger.d(tag, "$method: success")
            body
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { e ->
                val typed = when (e) {
                    is CancellationException -> throw e
                    is ResponseException -> apiErrorForResponseException(e, tag, method)
                    is HttpRequestTimeoutException -> {
                        // This branch must stay ahead of the IOException branch, because Ktor's
                        // timeout exception is also an IOException and would otherwise be reported
                        // as network_error.
                        SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
                        ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
                    }
                    is IOException -> {
                        SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
                        ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
                    }
                    else -> {
                        // Any other throwable, including one raised while building the request, is
                        // reported as network_error.
                        SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
                        ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
                    }
                }
                Result.failure(typed)
            },
        )
    }
}
