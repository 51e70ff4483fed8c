package com.seldaro.commerce.feature.inventory.velocity.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.velocity.network.RetrieveInventoryVelocityRequest
import com.seldaro.core.feature.inventory.velocity.network.RetrieveInventoryVelocityResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * REST client for the inventory-velocity report: a plain-HTTP `GET /api/inventory/velocity/report`
 * filtered by business.
 *
 * The callback-based [retrieve] is tolerant: a non-2xx status, a blank body or any failure log an error
 * and return null to the callback. [retrieveAsync] maps failures onto [ApiError] instead.
 */
class InventoryVelocityNetwork : BaseNetwork(), IInventoryVelocityNetwork {
    /// Json used to decode the response in [retrieveAsync].
    val json: Json = AppJson.json

    /**
     * Fetches the inventory-velocity report for [RetrieveInventoryVelocityRequest.businessId]. The [onResult]
     * callback receives the decoded payload on success, or null on failure (non-2xx, blank body,
     * transport or decode error). Cancellation is rethrown rather than landing in [onResult].
     */
    override suspend fun retrieve(
        request: RetrieveInventoryVelocityRequest,
        onResult: (RetrieveInventoryVelocityResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/velocity/", "report")
        var delivered = false
        try {
            val response = seldaroClient.get(endpoint) {
                parameter("businessId", request.businessId)
            }
            val payload = response.bodyAsText()

            if (payload.isBlank()) {
                SeldaroLogger.e("InventoryVelocityNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("InventoryVelocityNetwork", "retrieve: success")

            // A non-2xx response must not be decoded as if it were data; log the status and return null.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("InventoryVelocityNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Decoding to a nullable type means a literal JSON `null` body reaches the callback as
            // null rather than failing.
            val decoded = decoder.decodeFromString<RetrieveInventoryVelocityResponse?>(payload)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            // Cancellation must propagate so the coroutine actually stops; without this rethrow
            // the catch-all would turn it into a null result.
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("InventoryVelocityNetwork", "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Suspending variant of [retrieve]. Maps every network-boundary failure onto [ApiError]: transport
     * ([HttpRequestTimeoutException] → `Timeout`, other [IOException] / client errors → `Network`),
     * HTTP non-2xx → via [apiErrorForErrorBody], a blank 2xx body → `Server("empty_response")` and a
     * corrupt 2xx body → `Server("decode_error")`. Cancellation always rethrows; the body read is capped.
     */
    suspend fun retrieveAsync(
        request: RetrieveInventoryVelocityRequest,
    ): Result<RetrieveInventoryVelocityResponse> {
        val tag = "InventoryVelocityNetwork"
        val op = "retrieve"
        return try {
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/velocity/", "report")
            val response = seldaroClient.get(endpoint) {
                parameter("businessId", request.businessId)
            }

            val httpCode = response.status.value
            // A failed capped read returns straight from retrieveAsync, before the status is
            // checked, so an oversized or unreadable body wins over the HTTP code.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($httpCode)")
                // The already-read error body is passed along so the mapped ApiError can reflect
                // what the server reported.
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            // Decoding has its own try so a malformed 2xx body becomes Server("decode_error")
            // instead of falling through to the outer Network branch.
            try {
                val decoded = json.decodeFromString<RetrieveInventoryVelocityResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        /** Shared app-scope instance resolved from the Koin root scope. */
        fun shared(): InventoryVelocityNetwork {
            return SeldaroKoin.get<InventoryVelocityNetwork>()
        }
    }
}
