package com.seldaro.commerce.feature.support.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.network.RetrieveSupportTicketsRequest
import com.seldaro.core.feature.support.network.SupportTicketListResponse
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

/**
 * Ktor implementation of [ISupportNetwork].
 */
class SupportNetwork : ISupportNetwork {

    val json: Json = AppJson.json

    override suspend fun retrieveTicketsAsync(
        request: RetrieveSupportTicketsRequest,
    ): Result<SupportTicketListResponse> {
        val tag = "SupportNetwork"
        val method = "retrieveTickets"
        val apiRoute = url("list")
        val wire = request.toWire()
        // A new key is made on every call, so calling this again sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        // Posts the request and maps every failure to an ApiError result.
        val envelope: Result<JsonObject> = try {
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(wire)
            }

            val code = response.status.value
            // If reading the capped body fails, that failure is passed through unchanged by
            // onFailure.
            val bodyResult = response.readCappedResponseBody(tag, method)
            bodyResult.fold(
                onSuccess = { rawBody ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                        Result.failure(apiErrorForErrorBody(code, rawBody))
                    } else if (rawBody.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                httpStatus = code,
                            ),
                        )
                    } else {
                        try {
                            // The body must be a top-level JSON object; an array or a bare value
                            // fails here and becomes decode_error.
                            val obj = json.decodeFromString(JsonObject.serializer(), rawBody)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(obj)
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so the coroutine actually stops; otherwise
                            // the Exception catch below would turn it into a decode_error result.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    httpStatus = code,
                                ),
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Rethrown for the same reason: a cancelled call must not surface as a network failure
            // result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (t: Throwable) {
            // Any other throwable is reported as a network_error, so this method returns a failure
            // result rather than throwing, apart from cancellation.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t),
            )
        }
        return envelope.mapEnvelope("retrieveTickets") { obj ->
            ensureData(obj.parseSupportTicketListResponse(), "retrieveTickets")
        }
    }

}
