package com.seldaro.commerce.feature.support.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.network.AssignSupportTicketRequest
import com.seldaro.core.feature.support.network.SupportTicketResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

public class SupportNetwork : ISupportNetwork {

    val json: Json = AppJson.json

    // Runs the request and turns every outcome, success or failure, into a Result.
    // Only cancellation is rethrown.
    private suspend fun <T : Any> execute(
        block: suspend HttpClient.() -> HttpResponse,
        decode: (String) -> T,
        method: String,
    ): Result<T> {
        val tag = "SupportNetwork"
        val outcome: Result<T> = try {
            val client = seldaroClient
            val response = client.block()
            val status = response.status.value
            // If reading the body fails, that failure is returned as it is, whatever the status
            // was.
            val bodyResult = response.readCappedResponseBody(tag, method)
            bodyResult.fold(
                onFailure = { Result.failure<T>(it) },
                onSuccess = { body ->
                    when {
                        // The status is checked only after the body is read, so an error
                        // response's body can be passed to apiErrorForErrorBody.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                            Result.failure<T>(apiErrorForErrorBody(status, body))
                        }
                        // A 2xx reply with a blank body becomes empty_response instead of reaching
                        // the decoder and failing as decode_error.
                        body.isBlank() -> {
                            SeldaroLogger.e(tag, "$method: blank response body")
                            Result.failure<T>(
                                ApiError.Server(
                                    error = "empty_response",
                                    message = "Server returned empty response",
                                    statusCode = status,
                                ),
                            )
                        }
                        else -> try {
                            val decoded = decode(body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (ce: CancellationException) {
                            // The decode step rethrows cancellation for the same reason, so it is
                            // not reported as a decode_error.
                            throw ce
                        } catch (decodeCause: Exception) {
                            SeldaroLogger.e(
                                tag,
                                "$method: 2xx body failed to decode: ${decodeCause.message}",
                                decodeCause,
                            )
                            Result.failure<T>(
                                ApiError.Server(
                                    error = "decode_error",
                                    message = "Response could not be decoded: ${decodeCause.message}",
                                    statusCode = status,
                                ),
                            )
                        }
                    }
                },
            )
        } catch (ce: CancellationException) {
            // Cancellation must be rethrown before the catch-all below. Otherwise a cancelled
            // coroutine would come back as a Network failure instead of stopping.
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", message = t.message ?: "Network request failed", cause = t))
        }
        return outcome
    }


    public override suspend fun assignTicketAsync(request: AssignSupportTicketRequest): Result<SupportTicketResponse> {
        val apiRoute = url("${request.id}/assign")
        val body = WireAssignTicketRequest(request.assignedTo)
        // The key is created once per call, before the request block, so every send in this call
        // carries the same key.
        val idempotencyKey = IdempotencyKey.fresh()
        return execute(
            block = {
                post(apiRoute) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(body)
                }
            },
            decode = { json.decodeFromString(JsonObject.serializer(), it) },
            method = "assignTicket",
        ).mapTicketEnvelope("assignTicket")
    }

}
