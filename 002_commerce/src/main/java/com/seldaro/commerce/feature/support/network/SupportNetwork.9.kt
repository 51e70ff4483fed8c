package com.seldaro.commerce.feature.support.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.network.AddTicketCommentRequest
import com.seldaro.core.feature.support.network.TicketCommentResponse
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
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.io.IOException

/**
 * Support API calls: requests are sent as JSON and the replies are turned into results.
 */
@StabilityInferred(parameters = 0)
class SupportNetwork : ISupportNetwork {

    val json: Json = AppJson.json

    override suspend fun addCommentAsync(
        request: AddTicketCommentRequest,
    ): Result<TicketCommentResponse> {
        val wire = WireCreateCommentRequest(
            request.body,
            request.isInternal,
            request.attachments,
        )
        val method = "addComment"
        val apiRoute = url("${request.ticketId}/comments/create")
        // A fresh key per call so the server can recognise a retried request.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupportNetwork"
        val envelope: Result<JsonObject> = try {
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(wire)
            }
            val httpCode = response.status.value
            // A failed capped read is passed through unchanged.
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server(
                                "empty_response",
                                "Server returned empty response",
                                httpCode,
                            )
                        )
                    } else {
                        // Any decode failure, including valid JSON that is not an object, becomes
                        // decode_error carrying the 2xx status.
                        try {
                            val decoded = json.decodeFromString<JsonObject>(body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Cancellation must escape here too; the generic Exception catch below
                            // would otherwise swallow it.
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
            // Rethrown first so coroutine cancellation propagates instead of being turned into a
            // failed Result by the broader catches below.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Timeouts are caught ahead of IOException so they map to ApiError.Timeout rather than
            // the generic network error.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (t: Throwable) {
            // Anything else, including Errors, becomes a network_error failure instead of being
            // thrown.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
        // The comment text is read from the "message" field, and isInternal is always false here.
        return envelope.mapEnvelope("addComment") { obj ->
            TicketCommentResponse(
                id = obj.requireString("id"),
                ticketId = obj.requireString("ticketId"),
                body = obj.requireString("message"),
                createdAt = obj.requireString("createdAt"),
                authorName = obj.optionalString("authorName"),
                isInternal = false,
                attachments = obj.mapAttachments(),
            )
        }
    }

}
