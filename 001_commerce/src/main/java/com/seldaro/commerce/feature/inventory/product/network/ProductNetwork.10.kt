package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.blacklist.network.CreateBlacklistRequest
import com.seldaro.core.feature.product.network.BacklistProductResponse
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

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

class ProductNetwork : IProductNetwork {
    private val json = AppJson.json

    override suspend fun blacklistAsync(request: CreateBlacklistRequest): Result<BacklistProductResponse> {
        val tag = "ProductNetwork"
        val op = "blacklist"
        // Generated once per call and sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "BLACKLIST_PRODUCT")
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            // The body is read before the status check so error responses can feed
            // apiErrorForErrorBody; if reading fails, that error is returned at once and the
            // status is never examined.
            val body = response.readCappedResponseBody(tag, op).getOrElse { err -> return Result.failure(err) }
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                    Result.failure(apiErrorForErrorBody(code, body))
                }
                // A 2xx with a blank body is a failure, not a success with an empty payload.
                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                }
                else -> try {
                    val parsed = json.decodeFromString(BacklistProductResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(parsed)
                } catch (decodeErr: Exception) {
                    // Cancellation is rethrown; any other decode failure becomes a "decode_error".
                    if (decodeErr is CancellationException) throw decodeErr
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeErr.message}", code))
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates to the caller.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            // I/O failures are reported as network errors.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}
