package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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

private const val tag = "StorageLocationNetwork"

class StorageLocationNetwork(
) : BaseNetwork(),
    IStorageLocationNetwork {
    private val json: Json = AppJson.json

    /** Retrieves storage locations. Call this method with a [RetrieveStorageLocationRequest] object. */
    override suspend fun retrieveAsync(request: RetrieveStorageLocationRequest): Result<RetrieveStorageLocationResponse> {
        // Fresh idempotency key sent with the request.
        val idempotencyKey = IdempotencyKey.fresh()

        // Every failure path returns Result.failure; only cancellation escapes as an exception.
        return try {
            val endpoint =
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/storage-location/",
                    "get",
                )

            val httpResponse =
                seldaroClient
                    .post(endpoint) {
                        contentType(ContentType.Application.Json)
                        // The key is generated per call, so calling this again sends a different
                        // key.
                        header("Idempotency-Key", idempotencyKey)
                        setBody(request)
                    }

            // Kept so the error results below can carry the HTTP status.
            val statusCode = httpResponse.status.value
            // Bounded read of the response body.
            val raw =
                httpResponse.readCappedResponseBody(tag, "retrieve").getOrElse { return@retrieveAsync Result.failure(it) }

            // The body is read before this check so the error mapping can use the server's error
            // payload.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "retrieve: HTTP error ($statusCode)")
                return@retrieveAsync Result.failure(apiErrorForErrorBody(statusCode, raw))
            }

            // A 2xx with a blank body gets its own empty_response error instead of a decode_error.
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "retrieve: blank response body")
                return@retrieveAsync Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        statusCode,
                    ),
                )
            }
            try {
                val decoded =
                    json.decodeFromString(RetrieveStorageLocationResponse.serializer(), raw)
                SeldaroLogger.d(tag, "retrieve: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Rethrown here too, because the catch-all below would otherwise wrap cancellation
                // as a decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "retrieve: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so cancelling the calling coroutine propagates instead of being turned into
            // a failure Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "retrieve timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "retrieve I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            // Anything else that fails, such as encoding the request body, is reported as
            // network_error too.
            SeldaroLogger.e(tag, "retrieve failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }
}
