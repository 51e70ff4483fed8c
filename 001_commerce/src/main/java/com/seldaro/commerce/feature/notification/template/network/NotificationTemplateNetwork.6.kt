package com.seldaro.commerce.feature.notification.template.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.template.network.NotificationTemplateResponse
import com.seldaro.core.feature.notification.template.network.UpdateNotificationTemplateRequest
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
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class NotificationTemplateNetwork : BaseNetwork(), INotificationTemplateNetwork {

    private val logTag = "NotificationTemplateNetwork"

    private object RequestKeys {
        const val IDEMPOTENCY = "Idempotency-Key"
    }

    /**
     * POST {prefix}/update
     * Body: UpdateNotificationTemplateRequest (application/json)
     * Plus header: Idempotency-Key
     *
     * Maps the response, or any failure, to a Result.
     */
    override suspend fun updateAsync(
        request: UpdateNotificationTemplateRequest
    ): Result<NotificationTemplateResponse> {
        val method = "update"
        // A key is made once per call, so one request goes out with it; calling updateAsync again
        // sends whatever new key fresh() returns.
        val key = IdempotencyKey.fresh()
        val decoder = this.decoder

        return try {
            val response = seldaroClient.preparePost(url("update")) {
                contentType(ContentType.Application.Json)
                header(RequestKeys.IDEMPOTENCY, key)
                setBody(request)
            }.execute()

            val http = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body. A failed read returns its failure from updateAsync directly.
            val bodyString = response.readCappedResponseBody(logTag, method)
                .getOrElse { return Result.failure(it) }

            // The status is checked first, so an error status with an empty body still goes
            // through apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$method: HTTP error ($http)")
                return Result.failure(apiErrorForErrorBody(http, bodyString))
            }

            // A blank 2xx body is reported as "empty_response" rather than being handed to the
            // decoder.
            if (bodyString.isBlank()) {
                SeldaroLogger.e(logTag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        http
                    )
                )
            }

            try {
                val data: NotificationTemplateResponse =
                    decoder.decodeFromString(NotificationTemplateResponse.serializer(), bodyString)

                SeldaroLogger.d(logTag, "$method: success")
                Result.success(data)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        http
                    )
                )
            }

        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(logTag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

}
