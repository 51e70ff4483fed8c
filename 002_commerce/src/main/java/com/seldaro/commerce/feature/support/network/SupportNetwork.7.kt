package com.seldaro.commerce.feature.support.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.network.CloseSupportTicketRequest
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.io.IOException
import java.util.concurrent.CancellationException

class SupportNetwork : ISupportNetwork {

    val json: Json = AppJson.json

    /**
     * Closes a support ticket by POSTing an empty status change to `{id}/close`.
     * Every failure is mapped to an [ApiError] inside the returned [Result];
     * only cancellation is rethrown.
     */
    override suspend fun closeTicketAsync(request: CloseSupportTicketRequest): Result<SupportTicketResponse> {
        val method = "closeTicket"
        val tag = "SupportNetwork"
        val apiRoute = url("${request.id}/close")
        val body = WireChangeStatusRequest()
        // Made once per call, before the try, so this request sends a single key.
        val idempotencyKey = IdempotencyKey.fresh()

        val result: Result<JsonObject> = try {
            val response: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val httpCode = response.status.value
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { responseBody ->
                    when {
                        // The status is checked before the blank-body check, so an error status
                        // with an empty body is mapped by apiErrorForErrorBody and not reported as
                        // empty_response.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                            Result.failure(apiErrorForErrorBody(httpCode, responseBody))
                        }
                        // A success status with no body, such as 204, is a failure here that keeps
                        // the real status code.
                        responseBody.isBlank() -> {
                            SeldaroLogger.e(tag, "$method: blank response body")
                            Result.failure(
                                ApiError.Server(
                                    "empty_response",
                                    "Server returned empty response",
                                    httpCode,
                                ),
                            )
                        }
                        else -> try {
                            val decoded = json.decodeFromString<JsonObject>(responseBody)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    httpCode,
                                ),
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Must stay the first catch, because the Throwable catch below would otherwise turn
            // cancellation into a network failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's timeout exception extends IOException, so this catch must stay above the
            // IOException one to yield ApiError.Timeout.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }

        // Both decoded objects and failures go through the ticket envelope mapping.
        return result.mapTicketEnvelope("closeTicket")
    }
}
