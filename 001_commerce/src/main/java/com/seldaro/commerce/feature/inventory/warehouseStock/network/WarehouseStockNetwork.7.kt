package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.warehouseStock.network.CreateWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.CreateWarehouseStockResponse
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

class WarehouseStockNetwork : BaseNetwork(), IWarehouseStockNetwork {

    private val json = AppJson.json

    override suspend fun createAsync(request: CreateWarehouseStockRequest): Result<CreateWarehouseStockResponse> {
        // One key is made per call and sent once with the POST.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WarehouseStockNetwork"
        val method = "create"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "create")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            // The body is read before the status is checked, so error responses pass their text to
            // apiErrorForErrorBody. A failed read is returned unchanged.
            response.readCappedResponseBody(tag, method).fold(
                onSuccess = { raw ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                        Result.failure(apiErrorForErrorBody(code, raw))
                    } else if (raw.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                statusCode = code,
                            )
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString(
                                CreateWarehouseStockResponse.serializer(),
                                raw
                            )
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Without this rethrow, the catch of Exception below would swallow
                            // cancellation during decoding.
                            throw e
                        } catch (e: Exception) {
                            // A 2xx body that does not match the response type becomes a Server
                            // error, not a Network one, and keeps the status code.
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    statusCode = code,
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (throwable: CancellationException) {
            // Rethrown ahead of the broad catches so coroutine cancellation keeps propagating;
            // caught as Throwable, it would turn into a network failure.
            throw throwable
        } catch (throwable: ResponseException) {
            Result.failure(throwable.apiErrorForResponseException(tag, method))
        } catch (throwable: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Timeout(
                    message = throwable.message ?: "Request timed out",
                    cause = throwable,
                )
            )
        } catch (throwable: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network I/O error",
                    cause = throwable,
                )
            )
        } catch (throwable: Throwable) {
            // Any other failure is reported as a network error.
            SeldaroLogger.e(tag, "$method failed: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network request failed",
                    cause = throwable,
                )
            )
        }
    }

}
