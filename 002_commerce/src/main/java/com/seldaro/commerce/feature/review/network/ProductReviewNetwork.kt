/*
 * Sends product-review operations to the REST API as JSON POST requests and turns each outcome
 * into either a Result or a nullable callback value. Each of the seven operations has two parts: a
 * suspending xxxAsync method that does the work, and a callback wrapper that launches it in this
 * class's scope and passes the result on, or null if it fails. Each suspending call does these
 * steps in order: makes a fresh idempotency key, resolves its URL from SeldaroConfig using a fixed
 * operation key under /api/review/, posts the request and reads a capped body. It then checks the
 * status, then whether the body is blank, then decodes the body. Thrown exceptions are sorted into
 * ApiError kinds, except coroutine cancellation, which is rethrown. Calls share only the JSON
 * decoder, the HTTP client and the callback scope.
 */
package com.seldaro.commerce.feature.review.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.review.network.CreateProductReviewRequest
import com.seldaro.core.feature.review.network.CreateProductReviewResponse
import com.seldaro.core.feature.review.network.DeleteProductReviewRequest
import com.seldaro.core.feature.review.network.DeleteProductReviewResponse
import com.seldaro.core.feature.review.network.GetReviewSummaryRequest
import com.seldaro.core.feature.review.network.GetReviewSummaryResponse
import com.seldaro.core.feature.review.network.ModerateProductReviewRequest
import com.seldaro.core.feature.review.network.ModerateProductReviewResponse
import com.seldaro.core.feature.review.network.RetrieveProductReviewsRequest
import com.seldaro.core.feature.review.network.RetrieveProductReviewsResponse
import com.seldaro.core.feature.review.network.UpdateProductReviewRequest
import com.seldaro.core.feature.review.network.UpdateProductReviewResponse
import com.seldaro.core.feature.review.network.VoteHelpfulRequest
import com.seldaro.core.feature.review.network.VoteHelpfulResponse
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Ktor-powered engine that handles HTTP requests for Product Reviews:
 * - `create` (POST)
 * - `update` (POST)
 * - `retrieve` (POST)
 * - `delete` (POST)
 * - `getSummary` (POST)
 * - `moderate` (POST)
 * - `voteHelpful` (POST)
 *
 * ### Error Handling
 * - 2xx with valid body → decodes into the response DTO and delivers `Result.success`.
 *   A blank body delivers `ApiError.Server("empty_response", …)`;
 *   decode failures deliver a `ApiError.Server("decode_error", …)`.
 * - Non-2xx responses are routed through [com.seldaro.core.network.rest.apiErrorForErrorBody];
 *   a thrown `ResponseException` is mapped by
 *   [com.seldaro.core.network.rest.apiErrorForResponseException].
 * - Timeouts → `ApiError.Timeout`; transport failures → `ApiError.Network`.
 *
 * Every operation generates a fresh key sent as the `Idempotency-Key` HTTP header.
 */
class ProductReviewNetwork : IProductReviewNetwork {
    /**
     * Used only to decode response bodies. setBody hands the request object to the HTTP client, so
     * request encoding is set by that client, not by this field.
     */
    val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed callback launch from cancelling the other launches in this
     * scope. Dispatchers.Default is why every callback runs on a background thread. The handler
     * receives the tag "ProductReviewNetwork" for anything a launched block throws, such as an
     * exception from a caller's onResult.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
        Dispatchers.Default +
        SeldaroScope.loggingExceptionHandler("ProductReviewNetwork")
    )

    /**
     * Holds only the lookup helper and no state.
     */
    companion object {
        // Returns whatever SeldaroKoin provides for this type; whether that is one shared instance
        // depends on the Koin module, and each instance owns its own callback scope.
        fun shared(): ProductReviewNetwork {
            return SeldaroKoin.get<ProductReviewNetwork>()
        }
    }

    /** Callback-based entry point – runs inside [scope]. */
    override fun create(
        request: CreateProductReviewRequest,
        onResult: (CreateProductReviewResponse?) -> Unit
    ) {
        // On failure onResult gets null; createAsync returns the ApiError. The callback runs on a
        // Dispatchers.Default thread, not on the caller's thread.
        scope.launch { onResult(createAsync(request).getOrNull()) }
    }

    /** Callback-based entry point – runs inside [scope]. */
    override fun update(
        request: UpdateProductReviewRequest,
        onResult: (UpdateProductReviewResponse?) -> Unit
    ) {
        // Same contract as create: the callback gets null on failure and runs on a background thread.
        scope.launch { onResult(updateAsync(request).getOrNull()) }
    }

    /** Callback-based entry point – runs inside [scope]. */
    override fun retrieve(
        request: RetrieveProductReviewsRequest,
        onResult: (RetrieveProductReviewsResponse?) -> Unit
    ) {
        // Same contract as create: the callback gets null on failure and runs on a background thread.
        scope.launch { onResult(retrieveAsync(request).getOrNull()) }
    }

    /** Callback-based entry point – runs inside [scope]. */
    override fun delete(
        request: DeleteProductReviewRequest,
        onResult: (DeleteProductReviewResponse?) -> Unit
    ) {
        // Same contract as create: the callback gets null on failure and runs on a background thread.
        scope.launch { onResult(deleteAsync(request).getOrNull()) }
    }

    /** Callback-based entry point – runs inside [scope]. */
    override fun getSummary(
        request: GetReviewSummaryRequest,
        onResult: (GetReviewSummaryResponse?) -> Unit
    ) {
        // Same contract as create: the callback gets null on failure and runs on a background thread.
        scope.launch { onResult(getSummaryAsync(request).getOrNull()) }
    }

    /** Callback-based entry point – runs inside [scope]. */
    override fun moderate(
        request: ModerateProductReviewRequest,
        onResult: (ModerateProductReviewResponse?) -> Unit
    ) {
        // Same contract as create: the callback gets null on failure and runs on a background thread.
        scope.launch { onResult(moderateAsync(request).getOrNull()) }
    }

    /** Callback-based entry point – runs inside [scope]. */
    override fun voteHelpful(
        request: VoteHelpfulRequest,
        onResult: (VoteHelpfulResponse?) -> Unit
    ) {
        // Same contract as create: the callback gets null on failure and runs on a background thread.
        scope.launch { onResult(voteHelpfulAsync(request).getOrNull()) }
    }

    /** Suspending implementation – runs on the caller’s coroutine context. */
    suspend fun createAsync(request: CreateProductReviewRequest): Result<CreateProductReviewResponse> {
        // Made once per call, so every invocation sends a different key, even for an equal request
        // object. The key is created outside the try block, so a failure here is thrown to the
        // caller instead of becoming an ApiError.
        val idempotencyKey = IdempotencyKey.fresh()
        // tag and method label every log line and are passed to the response-body reader and the
        // ResponseException mapper, so they must stay in step with the method's name.
        val tag = "ProductReviewNetwork"
        val method = "create"
        return try {

            // Read on each call instead of being kept in a field, so this class always uses the
            // client seldaroClient currently provides.
            val httpClient = seldaroClient

            // Looked up on every call, so a change in SeldaroConfig applies to the next request
            // without rebuilding this object.
            val resolvedUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/review/", "CREATE_REVIEW")

    // Sends JSON with the idempotency key header; a server that honours Idempotency-Key can tell
    // repeated deliveries of this one call apart from new calls.
    val response: HttpResponse = httpClient.post(resolvedUrl) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
    }
            // Captured before the body is read so that the status code can be attached to the
            // server errors below, including 2xx responses whose body is unusable.
            val httpCode = response.status.value
            // The body is read before the status is checked so that error responses still supply
            // their text to apiErrorForErrorBody. getOrElse is inline, so the return inside it
            // leaves createAsync with the reader's own failure, unchanged and without another log
            // line here.
            val bodyText = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }

            // Handle non-2xx responses.
            if (!response.status.isSuccess()) {
                // Any status outside 200..299 ends here; for example, a 409 with a JSON error body
                // becomes apiErrorForErrorBody(409, thatBody). The body text is never written to
                // the log.
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, bodyText))
            }

            // Decode the response body.
            if (bodyText.isBlank()) {
                // Blank means empty or whitespace only. For example, a 204 No Content passes
                // isSuccess, has body "", and fails with "empty_response" and code 204, so these
                // endpoints need a body even when they succeed.
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            // Decoding follows AppJson.json's settings, so whether unknown or missing fields fail
            // here depends on that shared configuration.
            val decoded = try {
                json.decodeFromString<CreateProductReviewResponse>(bodyText)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The exception message goes into both the log and the ApiError message, so a
                // caller can see which field or token failed to parse.
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }

            SeldaroLogger.d(tag, "$method: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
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

    /** Suspending implementation – runs on the caller’s coroutine context. */
    suspend fun updateAsync(request: UpdateProductReviewRequest): Result<UpdateProductReviewResponse> {
        // Same flow as createAsync; only the endpoint key, the log label and the decoded type
        // differ. Keep all seven methods in step when changing any shared step.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductReviewNetwork"
        val method = "update"
        return try {

            val httpClient = seldaroClient

            // "UPDATE_REVIEW" picks the endpoint; an unknown key's behaviour is up to
            // SeldaroConfig.
            val resolvedUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/review/", "UPDATE_REVIEW")

    val response: HttpResponse = httpClient.post(resolvedUrl) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
    }
            val httpCode = response.status.value
            // A failed or over-cap body read returns here before any status check, so an oversized
            // error response shows up as the reader's error, not an HTTP error.
            val bodyText = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }

            // Handle non-2xx responses.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, bodyText))
            }

            // Decode the response body.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            val decoded = try {
                json.decodeFromString<UpdateProductReviewResponse>(bodyText)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }

            SeldaroLogger.d(tag, "$method: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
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

    /** Suspending implementation – runs on the caller’s coroutine context. */
    suspend fun retrieveAsync(request: RetrieveProductReviewsRequest): Result<RetrieveProductReviewsResponse> {
        // Reads also get a fresh idempotency key, because the same request setup is shared by
        // every operation.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductReviewNetwork"
        val method = "retrieve"
        return try {

            val httpClient = seldaroClient

            // Retrieval is a POST to "RETRIEVE_REVIEWS", with the request's filters in the JSON
            // body rather than in query parameters.
            val resolvedUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/review/", "RETRIEVE_REVIEWS")

    val response: HttpResponse = httpClient.post(resolvedUrl) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
    }
            val httpCode = response.status.value
            // The body cap applies to lists as well, so a very large page of reviews fails at this
            // read instead of being decoded.
            val bodyText = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }

            // Handle non-2xx responses.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, bodyText))
            }

            // Decode the response body.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            val decoded = try {
                // The whole page is decoded at once; one malformed review item makes the full call
                // fail with decode_error.
                json.decodeFromString<RetrieveProductReviewsResponse>(bodyText)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }

            SeldaroLogger.d(tag, "$method: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The ResponseException mapper receives the "retrieve" label so its own logging names
            // this operation.
            Result.failure(apiErrorForResponseException(e, tag, method))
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

    /** Suspending implementation – runs on the caller’s coroutine context. */
    suspend fun deleteAsync(request: DeleteProductReviewRequest): Result<DeleteProductReviewResponse> {
        // Retrying a delete through this method sends a new key each time, because the key is made
        // per call, not per request object.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductReviewNetwork"
        val method = "delete"
        return try {

            val httpClient = seldaroClient

            // Deletion goes through POST as well, to the "DELETE_REVIEW" endpoint, with the review
            // to delete named in the JSON body.
            val resolvedUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/review/", "DELETE_REVIEW")

    val response: HttpResponse = httpClient.post(resolvedUrl) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
    }
            val httpCode = response.status.value
            val bodyText = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }

            // Handle non-2xx responses.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, bodyText))
            }

            // Decode the response body.
            if (bodyText.isBlank()) {
                // A delete that succeeds with an empty body, such as a 200 with "", is reported as
                // empty_response even though the server accepted it.
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            val decoded = try {
                // A DeleteProductReviewResponse must decode from the body for the delete to count
                // as a success here.
                json.decodeFromString<DeleteProductReviewResponse>(bodyText)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }

            SeldaroLogger.d(tag, "$method: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            // Any other throwable from the delete path ends as network_error with the original
            // exception kept as the cause.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /** Suspending implementation – runs on the caller’s coroutine context. */
    suspend fun getSummaryAsync(request: GetReviewSummaryRequest): Result<GetReviewSummaryResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductReviewNetwork"
        val method = "getSummary"
        return try {

            val httpClient = seldaroClient

            // The summary is fetched from "GET_REVIEW_SUMMARY" with the same POST, JSON body and
            // idempotency-key setup as the write operations.
            val resolvedUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/review/", "GET_REVIEW_SUMMARY")

    val response: HttpResponse = httpClient.post(resolvedUrl) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
    }
            val httpCode = response.status.value
            val bodyText = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }

            // Handle non-2xx responses.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                // A failed summary status reaches the caller only as an ApiError; there is no
                // cached or fallback summary in this class.
                return Result.failure(apiErrorForErrorBody(httpCode, bodyText))
            }

            // Decode the response body.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            val decoded = try {
                // Decodes into GetReviewSummaryResponse; any aggregate values are taken from the
                // server as is, with no recomputation here.
                json.decodeFromString<GetReviewSummaryResponse>(bodyText)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }

            SeldaroLogger.d(tag, "$method: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // A timeout yields ApiError.Timeout; which limits trigger it depends on the timeout
            // settings of seldaroClient.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /** Suspending implementation – runs on the caller’s coroutine context. */
    suspend fun moderateAsync(request: ModerateProductReviewRequest): Result<ModerateProductReviewResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductReviewNetwork"
        val method = "moderate"
        return try {

            val httpClient = seldaroClient

            // Moderation uses its own endpoint key, "MODERATE_REVIEW", and otherwise shares every
            // step with the other operations.
            val resolvedUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/review/", "MODERATE_REVIEW")

    val response: HttpResponse = httpClient.post(resolvedUrl) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
    }
            val httpCode = response.status.value
            val bodyText = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }

            // Handle non-2xx responses.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                // Status codes that refuse moderation, such as 403, are interpreted only by
                // apiErrorForErrorBody; this method adds no checks of its own.
                return Result.failure(apiErrorForErrorBody(httpCode, bodyText))
            }

            // Decode the response body.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            val decoded = try {
                json.decodeFromString<ModerateProductReviewResponse>(bodyText)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }

            SeldaroLogger.d(tag, "$method: success")
            // Success is logged at debug level with only the operation name, never the decoded
            // content.
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            // Catch-all mapping, as in createAsync; a caller using the moderate callback sees null
            // for every one of these failures.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /** Suspending implementation – runs on the caller’s coroutine context. */
    suspend fun voteHelpfulAsync(request: VoteHelpfulRequest): Result<VoteHelpfulResponse> {
        // A helpful vote gets a new key on every call, so two taps send two distinct keys; any
        // deduplication is left to the server.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductReviewNetwork"
        val method = "voteHelpful"
        return try {

            val httpClient = seldaroClient

            // Votes go to "VOTE_HELPFUL"; the request object is sent as is, with nothing checked
            // before posting.
            val resolvedUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/review/", "VOTE_HELPFUL")

    val response: HttpResponse = httpClient.post(resolvedUrl) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
    }
            val httpCode = response.status.value
            val bodyText = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }

            // Handle non-2xx responses.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                // A rejected vote, such as a repeat vote the server refuses, comes back as
                // whatever ApiError the error body maps to.
                return Result.failure(apiErrorForErrorBody(httpCode, bodyText))
            }

            // Decode the response body.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            val decoded = try {
                // Decodes into VoteHelpfulResponse, which is the last step before success; nothing
                // in this class updates stored vote counts.
                json.decodeFromString<VoteHelpfulResponse>(bodyText)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }

            SeldaroLogger.d(tag, "$method: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            // Final catch for the last operation; every failure path in these methods ends in a
            // Result.failure, except cancellation and the key creation above the try.
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

}
