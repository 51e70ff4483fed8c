package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksByWarehouseRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksResponse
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

/**
 * Warehouse stock network calls. Listing by warehouse posts the request,
 * reads the body, and maps success, HTTP errors, decode errors and
 * transport failures to a Result.
 */
internal class WarehouseStockNetwork : BaseNetwork(), IWarehouseStockNetwork {

    private val json: Json = AppJson.json

    override suspend fun listByWarehouseAsync(request: RetrieveWarehouseStocksByWarehouseRequest): Result<RetrieveWarehouseStocksResponse> {
        val TAG = "WarehouseStockNetwork"
        val method = "listByWarehouse"
        // One key is made per call and reused for this single request, so a caller that invokes
        // this method again sends a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        // runCatching also catches cancellation, so the handler below rethrows it rather than
        // turning coroutine cancellation into a failure Result.
        return runCatching {
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/warehouse/stock/", "list-by-warehouse")
            // If the client throws ResponseException for an error status, the handler below maps
            // it; otherwise the status check after the body read handles it.
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // A failed body read is passed on as is, without logging or wrapping
            val body = response.readCappedResponseBody(TAG, method).getOrElse { return Result.failure(it) }

            when {
                // Checked after the body is read so the error body can go into the mapped
                // ApiError.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(TAG, "$method: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                }

                // A blank 2xx body gets its own code, separate from decode_error, so callers can
                // tell an empty reply from a malformed one.
                body.isBlank() -> {
                    SeldaroLogger.e(TAG, "$method: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            statusCode = statusCode
                        )
                    )
                }

                else -> try {
                    val decoded = json.decodeFromString(RetrieveWarehouseStocksResponse.serializer(), body)
                    SeldaroLogger.d(TAG, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Rethrown so cancellation during decoding is not reported as decode_error.
                    throw e
                } catch (e: Exception) {
                    // Only a 2xx body reaches here, so this failure means the payload did not
                    // match RetrieveWarehouseStocksResponse.
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            statusCode = statusCode
                        )
                    )
                }
            }
        }.getOrElse { throwable ->
            when (throwable) {
                is CancellationException -> throw throwable
                is ResponseException -> Result.failure(
                    apiErrorForResponseException(throwable, TAG, method)
                )
                is HttpRequestTimeoutException -> {
                    // This branch sits before IOException so a timeout maps to ApiError.Timeout,
                    // not the generic network error.
                    SeldaroLogger.e(TAG, "$method timed out: ${throwable.message}", throwable)
                    Result.failure(
                        ApiError.Timeout(
                            message = throwable.message ?: "Request timed out",
                            cause = throwable
                        )
                    )
                }
                is IOException -> {
                    SeldaroLogger.e(TAG, "$method I/O error: ${throwable.message}", throwable)
                    Result.failure(
                        ApiError.Network(
                            code = "network_error",
                            message = throwable.message ?: "Network I/O error",
                            cause = throwable
                        )
                    )
                }
                else -> {
                    // Any other throwable is still reported as network_error, so this method
                    // returns a failure Result for everything except cancellation.
                    SeldaroLogger.e(TAG, "$method failed: ${throwable.message}", throwable)
                    Result.failure(
                        ApiError.Network(
                            code = "network_error",
                            message = throwable.message ?: "Network request failed",
                            cause = throwable
                        )
                    )
                }
            }
        }
    }
}
