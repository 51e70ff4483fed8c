/*
 * Wraps six recommendation backend calls (product, user and trending recommendations, plus create,
 * update and retrieve of a config) as JSON POST requests. Each callback-style override launches on
 * the class's own scope and passes the decoded response, or null on any failure, to onResult. The
 * matching suspend *Async method returns a Result instead. All six Async methods go through
 * runStructuredRequest, which builds the URL from SeldaroConfig, sends a fresh idempotency key,
 * reads a capped body and maps HTTP, empty-body, decode, timeout and I/O failures onto ApiError.
 */
package com.seldaro.commerce.feature.recommendation.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.recommendation.network.CreateRecommendationConfigRequest
import com.seldaro.core.feature.recommendation.network.CreateRecommendationConfigResponse
import com.seldaro.core.feature.recommendation.network.GetRecommendationsForProductRequest
import com.seldaro.core.feature.recommendation.network.GetRecommendationsForUserRequest
import com.seldaro.core.feature.recommendation.network.GetRecommendationsResponse
import com.seldaro.core.feature.recommendation.network.GetTrendingRequest
import com.seldaro.core.feature.recommendation.network.RetrieveRecommendationConfigRequest
import com.seldaro.core.feature.recommendation.network.RetrieveRecommendationConfigResponse
import com.seldaro.core.feature.recommendation.network.UpdateRecommendationConfigRequest
import com.seldaro.core.feature.recommendation.network.UpdateRecommendationConfigResponse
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
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Backend recommendation calls over the Ktor-backed `seldaroClient`.
 *
 * Each op POSTs its request as JSON and decodes the body read through `readCappedResponseBody`.
 * The public completion-style ops launch on the owned [scope]; the raw [Result] is also exposed
 * through [getForProductAsync] / [getForUserAsync] / [getTrendingAsync] / [createConfigAsync] /
 * [updateConfigAsync] / [retrieveConfigAsync].
 */
public class RecommendationNetwork : IRecommendationNetwork {

    /**
     * Shared AppJson instance, passed explicitly into every runStructuredRequest call so all six
     * ops decode with the same settings.
     */
    val json = AppJson.json

    /**
     * Owned coroutine scope. A [SupervisorJob] so one failing request doesn't cancel siblings;
     * uncaught throwables go to [SeldaroScope.loggingExceptionHandler].
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("RecommendationNetwork")
    )

    override fun getForProduct(
        request: GetRecommendationsForProductRequest,
        onResult: (GetRecommendationsResponse?) -> Unit,
    ) {
        // onResult runs on a Dispatchers.Default thread, not the caller's. Anything thrown here,
        // by onResult itself, reaches the scope's logging handler, and the other ops keep running.
        scope.launch { onResult(getForProductAsync(request).getOrNull()) }
    }

    /**
     * Like every callback op here, a failed Result collapses to null. A caller that needs the
     * ApiError kind (timeout, HTTP, decode) must call the Async variant instead.
     */
    override fun getForUser(
        request: GetRecommendationsForUserRequest,
        onResult: (GetRecommendationsResponse?) -> Unit,
    ) {
        scope.launch { onResult(getForUserAsync(request).getOrNull()) }
    }

    /**
     * Same launch-and-callback shape as getForProduct. onResult runs on a Default-dispatcher
     * thread.
     */
    override fun getTrending(
        request: GetTrendingRequest,
        onResult: (GetRecommendationsResponse?) -> Unit,
    ) {
        scope.launch { onResult(getTrendingAsync(request).getOrNull()) }
    }

    /**
     * A null result here does not show whether the config was created. The request may have
     * reached the server before a timeout or decode failure.
     */
    override fun createConfig(
        request: CreateRecommendationConfigRequest,
        onResult: (CreateRecommendationConfigResponse?) -> Unit,
    ) {
        scope.launch { onResult(createConfigAsync(request).getOrNull()) }
    }

    override fun updateConfig(
        request: UpdateRecommendationConfigRequest,
        onResult: (UpdateRecommendationConfigResponse?) -> Unit,
    ) {
        scope.launch { onResult(updateConfigAsync(request).getOrNull()) }
    }

    override fun retrieveConfig(
        request: RetrieveRecommendationConfigRequest,
        onResult: (RetrieveRecommendationConfigResponse?) -> Unit,
    ) {
        scope.launch { onResult(retrieveConfigAsync(request).getOrNull()) }
    }

    /**
     * Suspending form used by getForProduct. It returns the Result directly, so the caller sees
     * the ApiError on failure.
     */
    suspend fun getForProductAsync(
        request: GetRecommendationsForProductRequest,
    ): Result<GetRecommendationsResponse> = runStructuredRequest(
        tag = "RecommendationNetwork",
        op = "getForProduct",
        endpointKey = "GET_FOR_PRODUCT",
        method = HttpMethod.Post,
        body = request,
        deserializer = GetRecommendationsResponse.serializer(),
        json = json,
        // One fresh key per call.
        idempotencyKey = IdempotencyKey.fresh(),
    )

    suspend fun getForUserAsync(
        request: GetRecommendationsForUserRequest,
    ): Result<GetRecommendationsResponse> = runStructuredRequest(
        tag = "RecommendationNetwork",
        op = "getForUser",
        endpointKey = "GET_FOR_USER",
        method = HttpMethod.Post,
        body = request,
        deserializer = GetRecommendationsResponse.serializer(),
        json = json,
        idempotencyKey = IdempotencyKey.fresh(),
    )

    suspend fun getTrendingAsync(
        request: GetTrendingRequest,
    ): Result<GetRecommendationsResponse> = runStructuredRequest(
        tag = "RecommendationNetwork",
        op = "getTrending",
        endpointKey = "GET_TRENDING",
        method = HttpMethod.Post,
        body = request,
        deserializer = GetRecommendationsResponse.serializer(),
        json = json,
        idempotencyKey = IdempotencyKey.fresh(),
    )

    /**
     * Although the ops differ in meaning, every one of them, including create, update and
     * retrieve, is sent as POST with the same request pipeline.
     */
    suspend fun createConfigAsync(
        request: CreateRecommendationConfigRequest,
    ): Result<CreateRecommendationConfigResponse> = runStructuredRequest(
        tag = "RecommendationNetwork",
        op = "createConfig",
        endpointKey = "CREATE_CONFIG",
        method = HttpMethod.Post,
        body = request,
        deserializer = CreateRecommendationConfigResponse.serializer(),
        json = json,
        idempotencyKey = IdempotencyKey.fresh(),
    )

    suspend fun updateConfigAsync(
        request: UpdateRecommendationConfigRequest,
    ): Result<UpdateRecommendationConfigResponse> = runStructuredRequest(
        tag = "RecommendationNetwork",
        op = "updateConfig",
        endpointKey = "UPDATE_CONFIG",
        method = HttpMethod.Post,
        body = request,
        deserializer = UpdateRecommendationConfigResponse.serializer(),
        json = json,
        idempotencyKey = IdempotencyKey.fresh(),
    )

    /**
     * Retrieval also carries a fresh Idempotency-Key, like the other five ops.
     */
    suspend fun retrieveConfigAsync(
        request: RetrieveRecommendationConfigRequest,
    ): Result<RetrieveRecommendationConfigResponse> = runStructuredRequest(
        tag = "RecommendationNetwork",
        op = "retrieveConfig",
        endpointKey = "RETRIEVE_CONFIG",
        method = HttpMethod.Post,
        body = request,
        deserializer = RetrieveRecommendationConfigResponse.serializer(),
        json = json,
        idempotencyKey = IdempotencyKey.fresh(),
    )

    /**
     * Sends [body] as JSON to the recommendation endpoint named by [endpointKey] and decodes a 2xx
     * body with [deserializer]. HTTP, transport and decode failures come back as a failed [Result]
     * carrying an [ApiError]; cancellation is rethrown.
     */
    private suspend inline fun <reified B, T> runStructuredRequest(
        tag: String,
        op: String,
        endpointKey: String,
        method: HttpMethod,
        body: B,
        deserializer: DeserializationStrategy<T>,
        json: Json,
        idempotencyKey: String,
    ): Result<T> {
        // The outer try covers sending and reading. Failures there become Network, Timeout or
        // mapped ApiErrors, while the inner try handles only decoding of a body already received.
        try {
            // The URL is the "/api/recommendation/" prefix resolved with endpointKey through
            // SeldaroConfig.
            val response = seldaroClient.request(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/recommendation/", endpointKey)
            ) {
                // The method comes from the parameter. Every caller in this class passes
                // HttpMethod.Post.
                this.method = method
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // B is reified and the function is inline, so setBody sees the concrete request
                // type. The JSON content negotiation needs that type to serialize the body.
                setBody(body)
            }
            // The status code is captured before the body is read, so every later error can carry
            // it.
            val httpCode = response.status.value
            // If reading the capped body fails, its error is returned as is. The return exits
            // runStructuredRequest itself, because both getOrElse and this function are inline.
            val responseBody = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            // Non-2xx is checked only after the body is read, so apiErrorForErrorBody can build
            // the error from the server's error payload. For example, a 404 with a JSON body
            // becomes that mapped error.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            }
            // A 2xx with an empty or whitespace-only body, such as a 204, fails with
            // ApiError.Server("empty_response", ..., 204) rather than reaching the decoder.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            // Decode failures are kept apart from transport failures. They become
            // ApiError.Server("decode_error") carrying the 2xx code, for example 200.
            return try {
                val decoded = json.decodeFromString(deserializer, responseBody)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Rethrown so the broad Exception catch below cannot turn a coroutine cancellation
                // into a decode error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate to the launching coroutine. Without this, the Throwable
            // branch would wrap it as a network error.
            throw e
        } catch (e: ResponseException) {
            // apiErrorForResponseException does its own mapping and receives tag and op, so no
            // logging happens at this point.
            return Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // This branch is kept ahead of the IOException branch. Ktor's timeout exception is an
            // IOException subtype, so the order lets it map to ApiError.Timeout and not to a
            // network error.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            // Other transport-level I/O failures become ApiError.Network with code
            // "network_error".
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Last resort for anything else, including Errors. It also maps to "network_error", so
            // it can't be told apart from I/O failures by code alone.
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    companion object {
        /**
         * Resolves the instance from the global Koin container. Koin must already be started with
         * a RecommendationNetwork definition, or get throws.
         */
        fun shared(): RecommendationNetwork = KoinPlatform.getKoin().get()
    }
}
