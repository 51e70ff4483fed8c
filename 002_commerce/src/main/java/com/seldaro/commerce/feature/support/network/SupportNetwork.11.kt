package com.seldaro.commerce.feature.support.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.model.SupportTicket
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

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

class SupportNetwork : ISupportNetwork {

    private val json = AppJson.json

    companion object {
        private const val TAG = "SupportNetwork"
    }

    /** POST a JSON body to [apiRoute] and return the raw response envelope. */
    private suspend inline fun <reified B> postEnvelope(
        method: String,
        apiRoute: String,
        body: B,
    ): Result<JsonObject> {
        // One key per call: every postEnvelope call sends a new key, so the server sees a retry
        // made by calling again as a separate request.
        val key = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(body)
            }
            val statusCode = response.status.value
            val bodyResult = readCappedResponseBody(response, TAG, method)
            bodyResult.fold(
                onSuccess = { bodyText ->
                    when {
                        // Checked before the blank-body case, so a non-2xx reply with an empty
                        // body still maps through apiErrorForErrorBody, not empty_response.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(TAG, "$method: HTTP error ($statusCode)")
                            Result.failure(apiErrorForErrorBody(statusCode, bodyText))
                        }

                        bodyText.isBlank() -> {
                            SeldaroLogger.e(TAG, "$method: blank response body")
                            Result.failure(
                                ApiError.Server(
                                    code = "empty_response",
                                    message = "Server returned empty response",
                                    statusCode = statusCode,
                                ),
                            )
                        }

                        else -> try {
                            val envelope = json.decodeFromString<JsonObject>(bodyText)
                            SeldaroLogger.d(TAG, "$method: success")
                            Result.success(envelope)
                        } catch (ce: CancellationException) {
                            throw ce
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    statusCode = statusCode,
                                ),
                            )
                        }
                    }
                },
                onFailure = { error -> Result.failure(error) },
            )
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /** Fails on an envelope the server marks as unsuccessful, otherwise applies [transform];
     *  transport failures pass through unchanged. */
    private fun <T> Result<JsonObject>.mapEnvelope(
        method: String,
        transform: (JsonObject) -> T,
    ): Result<T> = mapCatching { envelope ->
        if (SupportWire.isSuccessEnvelope(envelope)) {
            transform(envelope)
        } else {
            val status = SupportWire.envelopeStatus(envelope)
            SeldaroLogger.e(TAG, "$method: server reported failure (status=$status)")
            val message = SupportWire.envelopeMessage(envelope)
            // mapCatching turns this throw into a failed Result. The status code is fixed at 200
            // because the HTTP exchange itself succeeded.
            throw ApiError.Server(
                code = "server_reported_error",
                message = message.ifBlank { "Server reported failure (status=$status)" },
                statusCode = 200,
            )
        }
    }

    /**
     * Payload decode or remap errors are thrown inside mapCatching and so also surface as
     * failures.
     */
    private fun Result<JsonObject>.mapTicketEnvelope(method: String): Result<SupportTicketResponse> =
        mapEnvelope(method) { envelope ->
            // A missing or JSON-null payload yields no ticket.
            val ticket = envelope["payload"]?.takeIf { it !is JsonNull }?.let { payload ->
                json.decodeFromJsonElement<SupportTicket>(SupportWire.remapTicketJson(payload.jsonObject))
            }
            // Status and message are returned even when there is no ticket.
            SupportTicketResponse(
                status = SupportWire.envelopeStatus(envelope),
                message = SupportWire.envelopeMessage(envelope),
                ticket = ticket,
            )
        }
}
