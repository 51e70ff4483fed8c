package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.warehouseStock.network.DeleteWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.DeleteWarehouseStockResponse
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

import kotlinx.serialization.decodeFromString

class WarehouseStockNetwork : BaseNetwork(), IWarehouseStockNetwork {

    override suspend fun deleteAsync(request: DeleteWarehouseStockRequest): Result<DeleteWarehouseStockResponse> {
        val tag = "WarehouseStockNetwork"
        val method = "delete"
        // One key is made per call and sent once, so calling deleteAsync again sends a new key.
        return IdempotencyKey.fresh().let { idemKey ->
            try {
                val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "delete")
                val response = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(request)
                }
                // Kept so every ApiError below carries the status code.
                val httpCode = response.status.value
                // A failed body read is passed on as it is.
                val raw = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
                when {
                    // Status is checked before blankness, so an error response with an empty body
                    // still goes through apiErrorForErrorBody.
                    !response.status.isSuccess() -> {
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, raw))
                    }
                    // A 2xx with no body counts as a failure, not as an empty success.
                    raw.isBlank() -> {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                httpCode = httpCode
                            )
                        )
                    }
                    else -> {
                        // Decode failures are caught here so a 2xx with an unreadable body becomes
                        // decode_error with its HTTP code, not network_error from the outer catch.
                        try {
                            val data = json.decodeFromString<DeleteWarehouseStockResponse>(raw)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(data)
                        } catch (e: CancellationException) {
                            // Preserve cooperative cancellation — don't convert into a Result.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    httpCode = httpCode
                                )
                            )
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                Result.failure(e.apiErrorForResponseException(tag, method))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: IOException) {
                SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
                Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
            } catch (e: Throwable) {
                SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
                Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
            }
        }
    }

    private val json = AppJson.json
}
