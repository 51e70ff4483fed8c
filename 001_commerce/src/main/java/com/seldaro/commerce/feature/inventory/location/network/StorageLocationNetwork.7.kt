package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.location.network.CreateStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.CreateStorageLocationResponse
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

/**
 * Ktor HTTP implementation of [IStorageLocationNetwork].
 *
 * Active endpoint: `POST /api/storage-location/create`.
 *
 * Every call sends a freshly generated `Idempotency-Key` header.
 */
class StorageLocationNetwork : BaseNetwork(), IStorageLocationNetwork {

    private val json: Json = AppJson.json

    override suspend fun createAsync(
        request: CreateStorageLocationRequest
    ): Result<CreateStorageLocationResponse> {
        // New idempotency key for each call.
        val idempotencyKey = IdempotencyKey.fresh()

        val tag = "StorageLocationNetwork"
        val method = "create"

        return try {
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/storage-location/", "create")

            val response = seldaroClient.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Capped body read (BaseNetwork); a failed read is returned as is.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            val code = response.status.value

            // The body is read before the status check so a non-2xx error body can be mapped by
            // apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }

            // A blank 2xx body is treated as a server fault instead of a decode failure.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode = code)
                )
            }

            return try {
                val parsed = json.decodeFromString(CreateStorageLocationResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode = code)
                )
            }

        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }
}
