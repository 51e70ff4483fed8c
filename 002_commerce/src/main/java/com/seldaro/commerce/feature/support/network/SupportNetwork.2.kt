package com.seldaro.commerce.feature.support.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.network.CreateSupportTicketRequest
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

    /** Create a new support ticket. `POST url("create")` with a fresh Idempotency-Key. */
    override suspend fun createTicketAsync(request: CreateSupportTicketRequest): Result<SupportTicketResponse> {
        val method = "createTicket"
        val apiRoute = url("create")
        val body = toWire(request)
        // The key is created once per call, before the request, so every attempt made inside this
        // call carries the same Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupportNetwork"

        // Every failure is turned into a failed Result carrying an ApiError.
        val result: Result<JsonObject> = try {
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val httpCode = response.status.value
            // Failures from the capped body reader are passed through unchanged rather than
            // remapped here.
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { bodyText ->
                    if (!response.status.isSuccess()) {
                        // Status is checked before blankness, so a non-2xx response with an empty
                        // body still maps through apiErrorForErrorBody, not empty_response.
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, bodyText))
                    } else if (bodyText.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", httpCode)
                        )
                    } else {
                        try {
                            // Decoded only as a generic JsonObject; conversion to
                            // SupportTicketResponse happens in mapTicketEnvelope, which also
                            // receives every failed Result.
                            val decoded = json.decodeFromString(JsonObject.serializer(), bodyText)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Cancellation must propagate; the generic Exception catch below would
                            // otherwise turn it into a decode_error.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    httpCode,
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Rethrown ahead of the Throwable catch-all so coroutine cancellation is never
            // reported as a network failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Keep this above the IOException catch: Ktor's timeout exception is an IOException,
            // so reordering would report timeouts as network errors.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }

        return result.mapTicketEnvelope("createTicket")
    }
}
