package com.seldaro.commerce.feature.notification.template.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.template.network.NotificationTemplateListResponse
import com.seldaro.core.feature.notification.template.network.RetrieveNotificationTemplateRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.client.request.header
import java.io.IOException
import java.util.concurrent.CancellationException

class NotificationTemplateNetwork(
) : BaseNetwork(), INotificationTemplateNetwork {


    // Sends the retrieve request with an idempotency key, reads the capped response body,
    // decodes it into a notification template list, and maps each failure to a Result.
    override suspend fun retrieveAsync(request: RetrieveNotificationTemplateRequest): Result<NotificationTemplateListResponse> {
        // A new key on every call, so two separate calls are never treated as the same request.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationTemplateNetwork"
        val action = "retrieve"
        val json = decoder
        return try {
            val response = seldaroClient.post(url(action)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyResult = response.readCappedResponseBody(tag, action)
            // Body-read failures return before the status check, so an unreadable error response
            // reports the read failure, not the HTTP status.
            if (bodyResult.isFailure) return Result.failure(bodyResult.exceptionOrNull()!!)
            val body = bodyResult.getOrThrow()
            when {
                // Status is checked before blankness, so a non-2xx reply with an empty body still
                // becomes an HTTP error.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$action: HTTP error (${response.status.value})")
                    Result.failure(apiErrorForErrorBody(response.status.value, body))
                }

                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$action: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response", message = "Server returned empty response",
                            statusCode = response.status.value
                        )
                    )
                }

                else -> try {
                    val decoded = json
                        .decodeFromString(NotificationTemplateListResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$action: success")
                    Result.success(decoded)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (ex: Exception) {
                    SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${ex.message}", ex)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${ex.message}",
                            statusCode = response.status.value
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            // Must stay ahead of the Throwable catch-all, or a cancelled call would come back as a
            // Network failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

}
