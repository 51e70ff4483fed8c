package com.seldaro.commerce.feature.subscription.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.subscription.network.InvoiceResponse
import com.seldaro.core.feature.subscription.network.RetrieveInvoicesRequest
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
import org.koin.mp.KoinPlatform

@StabilityInferred(parameters = 0)
class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    private val json = AppJson.json

    override suspend fun retrieveInvoicesAsync(request: RetrieveInvoicesRequest): Result<InvoiceResponse> {
        // A new key is made on every call, so a caller that retries by calling again sends a
        // different key.
        val idempotencyKey = IdempotencyKey.fresh()
        return postAsync(
            path         = "/api/subscription-invoice/",
            suffix       = "RETRIEVE",
            body         = request,
            endpointName = "retrieveInvoices",
            headers      = mapOf("Idempotency-Key" to idempotencyKey)
        )
    }

    // ── Private — shared POST + response decode ───────────────────────────

    private suspend inline fun <reified T : Any, reified R : Any> postAsync(
        path: String,
        suffix: String,
        body: T,
        endpointName: String,
        headers: Map<String, String> = emptyMap()
    ): Result<R> {

        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(path, suffix)

            val httpResponse: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                headers.forEach { (name, value) -> header(name, value) }
                setBody(body)
            }
            val statusCode = httpResponse.status.value
            // The body is read before the status check so an error body can feed
            // apiErrorForErrorBody.
            val responseBody = httpResponse
                .readCappedResponseBody(TAG, endpointName)
                .getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$endpointName: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, responseBody))
            }

            // A blank 2xx body fails as empty_response instead of reaching the decoder.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "$endpointName: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }

            // Decode errors on a 2xx are caught here so they become decode_error with the status
            // code, not network_error.
            try {
                val result = json.decodeFromString<R>(responseBody)
                SeldaroLogger.d(TAG, "$endpointName: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$endpointName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }


        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, endpointName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$endpointName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$endpointName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$endpointName failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    companion object {
        private const val TAG = "CommerceSubscriptionNetwork"

        /**
         * Resolved from Koin on each call.
         */
        fun shared(): CommerceSubscriptionNetwork = KoinPlatform.getKoin().get()
    }
}
