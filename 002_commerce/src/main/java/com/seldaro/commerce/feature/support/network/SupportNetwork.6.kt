package com.seldaro.commerce.feature.support.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.network.ResolveSupportTicketRequest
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

private object SupportNetworkTag {
    const val TAG = "SupportNetwork"
}

/**
 * Ktor impl of [ISupportNetwork].
 */
class SupportNetwork : ISupportNetwork {
    val json: Json = AppJson.json

    /**
     * Posts [body] as JSON to [apiRoute] with an `Idempotency-Key` header and decodes a 2xx reply
     * as a [JsonObject]. Every failure except cancellation is returned as a failed [Result].
     */
    @Suppress("LongMethod")
    private suspend inline fun <reified Body : Any> postTicketInternal(
        apiRoute: String,
        body: Body,
        method: String,
        idempotencyKey: String = IdempotencyKey.fresh(),
    ): Result<JsonObject> {
        // Catch order matters: cancellation is rethrown first, and HttpRequestTimeoutException is
        // an IOException in Ktor, so it must be caught before IOException or timeouts would be
        // reported as ApiError.Network.
        return try {
            val response: HttpResponse =
                seldaroClient
                    .post(apiRoute) {
                        contentType(ContentType.Application.Json)
                        // The key defaults to a fresh value per call, so only a caller that passes
                        // the same key on a retry lets the header mark it as a repeat.
                        header("Idempotency-Key", idempotencyKey)
                        setBody(body)
                    }
            val httpCode = response.status.value
            // The body is read before the status check so error replies can be mapped from their
            // body. If reading fails, that failure is returned at once from the function, not just
            // from the lambda.
            val raw =
                readCappedResponseBody(
                    response,
                    com.seldaro.commerce.feature.support.network.SupportNetworkTag.TAG,
                    method,
                ).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    tag = com.seldaro.commerce.feature.support.network.SupportNetworkTag.TAG,
                    message = "$method: HTTP error ($httpCode)",
                )
                Result.failure(apiErrorForErrorBody(httpCode, raw))
            } else if (raw.isBlank()) {
                SeldaroLogger.e(
                    tag = com.seldaro.commerce.feature.support.network.SupportNetworkTag.TAG,
                    message = "$method: blank response body",
                )
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = httpCode,
                    ),
                )
            } else {
                val mappedResult: Result<JsonObject> =
                    try {
                        // Only a top-level JSON object decodes; an array or primitive body ends up
                        // as decode_error with the HTTP status kept.
                        val decoded = json.decodeFromString<JsonObject>(raw)
                        SeldaroLogger.d(
                            tag = com.seldaro.commerce.feature.support.network.SupportNetworkTag.TAG,
                            message = "$method: success",
                        )
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        // Rethrown so cancellation during decoding is not reported as decode_error
                        // by the Exception handler below.
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(
                            tag = com.seldaro.commerce.feature.support.network.SupportNetworkTag.TAG,
                            message = "$method: 2xx body failed to decode: ${e.message}",
                            throwable = e,
                        )
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpStatus = httpCode,
                            ),
                        )
                    }
                mappedResult
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a failed Result
            // that the catch-all would log as a network error.
            throw e
        } catch (e: ResponseException) {
            Result.failure(
                apiErrorForResponseException(
                    e,
                    com.seldaro.commerce.feature.support.network.SupportNetworkTag.TAG,
                    method,
                ),
            )
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(
                tag = com.seldaro.commerce.feature.support.network.SupportNetworkTag.TAG,
                message = "$method timed out: ${e.message}",
                throwable = e,
            )
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(
                tag = com.seldaro.commerce.feature.support.network.SupportNetworkTag.TAG,
                message = "$method I/O error: ${e.message}",
                throwable = e,
            )
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (t: Throwable) {
            // Anything not matched above, including Errors, is logged and reported as
            // network_error.
            SeldaroLogger.e(
                tag = com.seldaro.commerce.feature.support.network.SupportNetworkTag.TAG,
                message = "$method failed: ${t.message}",
                throwable = t,
            )
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                ),
            )
        }
    }

    /**
     * The status is always sent as RESOLVED. For request.id 42 the route is url("42/status").
     */
    override suspend fun resolveTicketAsync(request: ResolveSupportTicketRequest): Result<SupportTicketResponse> =
        postTicketInternal(
            apiRoute = url("${request.id}/status"),
            body =
                WireChangeStatusRequest(
                    status = "RESOLVED",
                    resolution = request.resolution,
                ),
            method = "resolveTicket",
        ).mapTicketEnvelope("resolveTicket")
}
