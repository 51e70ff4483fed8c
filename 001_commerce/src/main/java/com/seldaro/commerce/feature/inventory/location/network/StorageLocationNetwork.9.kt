package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.location.network.DeleteStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.DeleteStorageLocationResponse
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

class StorageLocationNetwork : BaseNetwork(), IStorageLocationNetwork {

    private val json: Json = AppJson.json

    override suspend fun deleteAsync(request: DeleteStorageLocationRequest): Result<DeleteStorageLocationResponse> {
        // One key per call: the single POST below carries it, and calling deleteAsync again sends
        // a new key, not the same one.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "StorageLocationNetwork"
        val method = "delete"
        return try {
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/storage-location/",
                "delete"
            )

            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value

            // The body is read with a size cap; a failed read is returned as it is.
            val responseString = response.readCappedResponseBody(tag, method)
                .getOrElse { return Result.failure(it) }

            // Status is checked before blankness, so an empty non-2xx body is still mapped from
            // its HTTP code rather than reported as an empty response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, responseString))
            } else if (responseString.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                // Only a non-blank 2xx body reaches decoding; a decode failure is reported as a
                // Server error carrying that 2xx code.
                try {
                    val decoded = json.decodeFromString(
                        DeleteStorageLocationResponse.serializer(),
                        responseString,
                    )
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
                            httpCode
                        ))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}
