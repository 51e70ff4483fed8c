/*
 * Fetches the offer banner by POSTing a request to the store REST endpoint and turning the reply
 * into a Result. HTTP error statuses, blank or undecodable 2xx bodies, timeouts and I/O failures
 * become ApiError failures, while coroutine cancellation is rethrown. Callers either suspend on
 * retrieveAsync or call retrieve, which runs the same request on this class's own scope and passes
 * the callback null on failure.
 */
package com.seldaro.commerce.feature.offerBanner.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.offerBanner.network.OfferBannerRetrieveRequest
import com.seldaro.core.feature.offerBanner.network.OfferBannerRetrieveResponse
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.decodeFromString
import java.io.IOException
import java.util.concurrent.CancellationException

class OfferBannerNetwork: IOfferBannerNetwork {
    companion object {
        fun shared(): OfferBannerNetwork = SeldaroKoin.get<OfferBannerNetwork>()
    }

    val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and blocking later retrieve
     * calls, and the handler logs anything a launch lets escape, such as an exception thrown by
     * onResult.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("OfferBannerNetwork"),
    )

    /**
     * onResult is invoked on a Dispatchers.Default thread, and getOrNull drops the ApiError, so a
     * caller sees only null for any failure.
     */
    override fun retrieve(
        request: OfferBannerRetrieveRequest,
        onResult: (OfferBannerRetrieveResponse?) -> Unit,
    ) { scope.launch { onResult(retrieveAsync(request).getOrNull()) } }

    suspend fun retrieveAsync(request: OfferBannerRetrieveRequest): Result<OfferBannerRetrieveResponse> {
        // Always send an Idempotency-Key with this POST
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "OfferBannerNetwork"
        val method = "retrieve"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/store/offer_banner/", "RETRIEVE_OFFER_BANNER"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The body is read before the status is checked so an error body can feed
            // apiErrorForErrorBody; if reading fails, that failure is returned as is and no status
            // mapping happens.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = json.decodeFromString<OfferBannerRetrieveResponse>(body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}
