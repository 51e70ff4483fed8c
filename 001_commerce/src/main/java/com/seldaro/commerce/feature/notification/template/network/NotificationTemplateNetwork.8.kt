package com.seldaro.commerce.feature.notification.template.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.template.network.DeleteNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.NotificationTemplateResponse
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
    override suspend fun deleteAsync(request: DeleteNotificationTemplateRequest): Result<NotificationTemplateResponse> {
        // A new key is made on every call, so separate calls are never treated as the same
        // request.
        val requestId = IdempotencyKey.fresh()
        val agent = "NotificationTemplateNetwork"
        val action = "delete"
        val json = decoder
        try {
            val resp: HttpResponse = seldaroClient.post(url(action)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestId)
                setBody(request)
            }
            val http = resp.status.value
            // The body is read before checking the status so that error responses can be mapped
            // from their body; a failed read is returned unchanged.
            readCappedResponseBody(resp, agent, action).onFailure { return Result.failure(it) }.onSuccess { body ->
                if (!resp.status.isSuccess()) {
                    SeldaroLogger.e(agent, "$action: HTTP error ($http)")
                    return Result.failure(apiErrorForErrorBody(http, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(agent, "$action: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            errorCode = "empty_response",
                            message = "Server returned empty response",
                            httpStatus = http
                        )
                    )
                } else {
                    try {
                        val dto = json.decodeFromString(NotificationTemplateResponse.serializer(), body)
                        SeldaroLogger.d(agent, "$action: success")
                        return Result.success(dto)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(agent, "$action: 2xx body failed to decode: ${e.message}", e)
                        return Result.failure(
                            ApiError.Server(
                                errorCode = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpStatus = http
                            )
                        )
                    }
                }
            }
            // Both the onFailure and onSuccess branches above return, so this line is never
            // reached; it only gives the try block a value the compiler accepts.
            error("readCappedResponseBody covers success and failure and every path above returns")
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, agent, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(agent, "$action timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(agent, "$action I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(errorCode = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(agent, "$action failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network(errorCode = "network_error", message = t.message ?: "Network request failed", cause = t)
            )
        }
    }
}
