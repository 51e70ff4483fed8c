package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsByWarehouseRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsResponse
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
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

class StorageLocationNetwork(
) : BaseNetwork(), IStorageLocationNetwork {
    private val json = AppJson.json
    override suspend fun listByWarehouseAsync(
       request:RetrieveStorageLocationsByWarehouseRequest
    ): Result<RetrieveStorageLocationsResponse> {
// One key is made per call, before the try, so every failure path below belongs to a request that
// carried this same key.
val idempotencyKey = IdempotencyKey.fresh()
        val tag = "StorageLocationNetwork"
        val methodName = "listByWarehouse"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
               "/api/storage-location/","list-by-warehouse"
            )
            val response: HttpResponse = client.request(endpoint) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // The body is read before the status check so that error responses can still be mapped
            // from their body.
            val bodyResult = readCappedResponseBody(response, tag, methodName)
            // A failed body read is returned as it is, without being wrapped in an ApiError.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$methodName: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // An empty 2xx body gets its own "empty_response" error instead of falling through to
            // a decode_error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$methodName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = statusCode
                    )
                )
            }
            try {
                val decoded =
                    json.decodeFromString<RetrieveStorageLocationsResponse>(body)
                SeldaroLogger.d(tag, "$methodName: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(
                    tag,
                    "$methodName: 2xx body failed to decode: ${e.message}", e
                )
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = statusCode
                    )
                )
            }
        } catch (e: CancellationException) {
            // Rethrown for the same reason as the inner catch; this must stay the first handler.
            throw e
        } catch (e: ResponseException) {
            Result.failure(
                apiErrorForResponseException(
                    e,
                    tag,
                    methodName
                )
            )
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$methodName timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$methodName I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$methodName failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }
}
