package com.seldaro.commerce.feature.support.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.network.ReopenSupportTicketRequest
import com.seldaro.core.feature.support.network.SupportTicketResponse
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
import kotlinx.serialization.json.JsonObject

class SupportNetwork : ISupportNetwork {
    val json: Json = AppJson.json

    override suspend fun reopenTicketAsync(request: ReopenSupportTicketRequest): Result<SupportTicketResponse> {
        val tag = "SupportNetwork"
        val method = "reopenTicket"
        val apiRoute = url("${request.id}/reopen")
        val body = WireChangeStatusRequest()
        // The key is made once per call and sent only with this request.
        val idempotencyKey = IdempotencyKey.fresh()
        val envelope: Result<JsonObject> = try {
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val statusCode = response.status.value
            // Bounded read of the body; a failed read is passed on as the result.
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { responseText ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                        Result.failure(apiErrorForErrorBody(statusCode, responseText))
                    } else if (responseText.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server(
                                "empty_response",
                                "Server returned empty response",
                                statusCode,
                            ),
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString<JsonObject>(responseText)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (cancellation: CancellationException) {
                            throw cancellation
                        } catch (decodeError: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${decodeError.message}", decodeError)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${decodeError.message}",
                                    statusCode,
                                ),
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (cancellation: CancellationException) {
            // Cancellation must be rethrown before the Throwable catch-all, which would otherwise
            // swallow it as a network failure.
            throw cancellation
        } catch (responseError: ResponseException) {
            // Ktor raises ResponseException only when the client checks status codes. It is mapped
            // the same way as error bodies.
            Result.failure(apiErrorForResponseException(responseError, tag, method))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${timeout.message}", timeout)
            Result.failure(
                ApiError.Timeout(
                    message = timeout.message ?: "Request timed out",
                    cause = timeout,
                ),
            )
        } catch (ioError: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${ioError.message}", ioError)
            Result.failure(
                ApiError.Network("network_error", ioError.message ?: "Network I/O error", ioError),
            )
        } catch (throwable: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network("network_error", throwable.message ?: "Network request failed", throwable),
            )
        }
        // Every failure comes back as a Result. Cancellation is the only exception that leaves
        // this method.
        return mapTicketEnvelope(envelope, "reopenTicket")
    }
}
