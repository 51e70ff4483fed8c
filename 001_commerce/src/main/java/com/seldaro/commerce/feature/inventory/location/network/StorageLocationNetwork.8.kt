package com.seldaro.commerce.feature.inventory.location.network

import androidx.compose.runtime.internal.StabilityInferred

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.location.network.UpdateStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.UpdateStorageLocationResponse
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

/**
 * Part of the storage location network client: it holds the update call,
 * which posts a change to a storage location and maps its outcomes to a Result.
 */
class StorageLocationNetwork : BaseNetwork(),
    IStorageLocationNetwork {
    private val json: Json = AppJson.json
    override suspend fun updateAsync(request: UpdateStorageLocationRequest): Result<UpdateStorageLocationResponse> {
        val tag = "StorageLocationNetwork"
        val op = "update"
        // One key is made per call and sent with this request only; calling updateAsync again
        // sends a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/storage-location/", "update")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpStatus = response.status.value
            // The body is read before the status check so a non-2xx error body can go to
            // apiErrorForErrorBody. A failed read returns its own failure straight out of
            // updateAsync.
            val bodyText = response.readCappedResponseBody(tag, op).getOrElse {
                return Result.failure<UpdateStorageLocationResponse>(it)
            }
            // This check turns any non-2xx response that comes back without being thrown into an
            // ApiError built from its status and body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, bodyText))
            }
            // A blank 2xx body can't be decoded, so it fails as empty_response.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = httpStatus,
                    ),
                )
            }
            // A 2xx body that doesn't decode as the expected shape is reported as a
            // server decode_error rather than a network failure.
            try {
                val result = json.decodeFromString(
                    UpdateStorageLocationResponse.serializer(),
                    bodyText,
                )
                SeldaroLogger.d(tag, "$op: success")
                Result.success(result)
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so the coroutine still cancels instead of becoming a
                // decode_error.
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = httpStatus,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            // This catch must stay first, or the Throwable catch below would turn cancellation
            // into a network_error result.
            throw ce
        } catch (e: ResponseException) {
            // Non-2xx responses thrown by Ktor are mapped to an ApiError by the shared helper.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // This catch sits above the IOException one so a request timeout maps to
            // ApiError.Timeout rather than network_error.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    throwable = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            // Keeps the real message and the throwable.
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    throwable = e,
                ),
            )
        } catch (t: Throwable) {
            // Throwable also catches Errors, so every outcome except cancellation comes back as a
            // Result.
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            // Any other failure falls back to Network with the real message and throwable.
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    throwable = t,
                ),
            )
        }
    }
}
