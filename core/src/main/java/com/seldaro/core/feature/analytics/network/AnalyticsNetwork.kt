/*
 * Posts a RetrieveAnalyticsRequest to the analytics endpoint and turns every outcome except
 * cancellation into a success or an ApiError: a server error from the status or a bad body, a
 * timeout, or a network failure. retrieve runs retrieveAsync on the class's own background scope
 * and passes on only the value.
 */
package com.seldaro.core.feature.analytics.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.handler.SeldaroScope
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The analytics screen's network (`/api/analytics/`, RETRIEVE_ANALYTICS). The callback form hands
 * null on any failure; retrieveAsync returns the ApiError.
 */
class AnalyticsNetwork {

    companion object {
        private const val TAG = "AnalyticsNetwork"

        /**
         * Resolves from the running Koin, so Koin must be started with an AnalyticsNetwork
         * definition before this is called.
         */
        fun shared(): AnalyticsNetwork = SeldaroKoin.get()
    }

    private val json = AppJson.json

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    fun retrieve(request: RetrieveAnalyticsRequest, onResult: (AnalyticsResponse?) -> Unit) {
        // onResult runs on a Dispatchers.Default thread, and the ApiError is dropped.
        scope.launch { onResult(retrieveAsync(request).getOrNull()) }
    }

    suspend fun retrieveAsync(request: RetrieveAnalyticsRequest): Result<AnalyticsResponse> {
        val method = "retrieve"
        return try {
            // For a base B the URL is B/api/analytics/RETRIEVE_ANALYTICS, because the path's
            // trailing slash is trimmed before the join; an unset base throws here and ends as a
            // Network error below.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/analytics/", "RETRIEVE_ANALYTICS")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val httpCode = response.status.value
            // The body is read before the status check so that an error body can shape the
            // ApiError; a failed read returns its own failure at once.
            val body = readCappedResponseBody(response, TAG, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // A 2xx response with a blank body is a Server error, not a decode attempt.
            if (body.isBlank()) {
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            try {
                Result.success(json.decodeFromString(AnalyticsResponse.serializer(), body))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}
