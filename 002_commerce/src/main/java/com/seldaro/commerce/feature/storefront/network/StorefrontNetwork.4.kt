package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.storefront.model.StoreListItem
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

class StorefrontNetwork : IStorefrontNetwork {

    private val json: Json = AppJson.json

    override suspend fun getStoreDetailAsync(storeId: String): Result<StoreListItem> {
        val endpoint = "stores"
        val tag = "StorefrontNetwork"
        val op = "getStoreDetail"
        val envelope: Result<StorefrontEnvelope<StoreListItem>> = try {
            val resp = seldaroClient.get(url(endpoint, storeId))
            val code = resp.status.value
            // The body is read even for non-2xx statuses so the error body can be turned into an
            // ApiError. A failure from the capped read is passed on unchanged.
            resp.readCappedResponseBody(tag, op).fold(
                onSuccess = { body ->
                    if (!resp.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                        Result.failure(apiErrorForErrorBody(code, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                    } else {
                        try {
                            json.decodeFromString(StorefrontEnvelope.serializer(StoreListItem.serializer()), body).let {
                                SeldaroLogger.d(tag, "$op: success")
                                Result.success(it)
                            }
                        } catch (e: CancellationException) {
                            // Rethrow cancellation so the caller's coroutine still stops. This
                            // catch must stay ahead of the catch-all Exception below, or
                            // cancellation would be returned as a decode_error failure.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    code,
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // This check comes before every other catch so cancellation is never wrapped as
            // Network.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
        // Unwrap the envelope's payload; a rejected envelope becomes a failure.
        return envelope.mapCatching { it.requireSuccessPayload() }
    }
}
