/*
 * Sends the follow feature's six requests to the REST API as JSON POSTs and turns each reply into
 * a Kotlin Result. Each suspend function reads the whole response body first, then checks the HTTP
 * status, a blank body and JSON decoding in that order. It maps every thrown failure except
 * coroutine cancellation to an ApiError. The six callback methods launch the matching suspend
 * function on a private background scope and pass its value, or null, to onResult. An instance is
 * usually fetched from the Koin root scope through shared() instead of being built directly.
 */
package com.seldaro.commerce.feature.follow.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.follow.network.FollowRequest
import com.seldaro.core.feature.follow.network.FollowResponse
import com.seldaro.core.feature.follow.network.GetFollowersRequest
import com.seldaro.core.feature.follow.network.GetFollowersResponse
import com.seldaro.core.feature.follow.network.GetFollowingRequest
import com.seldaro.core.feature.follow.network.GetFollowingResponse
import com.seldaro.core.feature.follow.network.GetStatsRequest
import com.seldaro.core.feature.follow.network.GetStatsResponse
import com.seldaro.core.feature.follow.network.IsFollowingRequest
import com.seldaro.core.feature.follow.network.IsFollowingResponse
import com.seldaro.core.feature.follow.network.UnfollowRequest
import com.seldaro.core.feature.follow.network.UnfollowResponse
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Implements IFollowNetwork. Its only fields are the shared Json instance and the coroutine scope,
 * and no method writes to either, so concurrent calls don't interfere with each other through
 * instance state.
 */
class FollowNetwork : IFollowNetwork
{
    // Decoder for every 2xx body. It is the same AppJson.json object used elsewhere, so its
    // settings, such as how unknown keys are treated, are whatever AppJson configures.
    val json: Json = AppJson.json

    // onResult runs on a Dispatchers.Default thread, not the caller's thread. It gets null when
    // the Result fails, so callers that need the ApiError must call followAsync directly.
    override fun follow(request: FollowRequest, onResult: (FollowResponse?) -> Unit) {
        // getOrNull folds every failure, including timeouts, HTTP errors and decode errors, into
        // the same null. An exception thrown by onResult itself escapes into this class's scope,
        // not to the code that called follow.
        scope.launch { onResult(followAsync(request).getOrNull()) }
    }

    // Same contract as follow: onResult runs on a background thread and gets null on failure.
    override fun unfollow(request: UnfollowRequest, onResult: (UnfollowResponse?) -> Unit) {
        scope.launch { onResult(unfollowAsync(request).getOrNull()) }
    }

    // Same contract as follow: onResult runs on a background thread and gets null on failure.
    override fun getFollowers(request: GetFollowersRequest, onResult: (GetFollowersResponse?) -> Unit) {
        scope.launch { onResult(getFollowersAsync(request).getOrNull()) }
    }

    // Same contract as follow: onResult runs on a background thread and gets null on failure.
    override fun getFollowing(request: GetFollowingRequest, onResult: (GetFollowingResponse?) -> Unit) {
        scope.launch { onResult(getFollowingAsync(request).getOrNull()) }
    }

    // Same contract as follow: onResult runs on a background thread and gets null on failure.
    override fun getStats(request: GetStatsRequest, onResult: (GetStatsResponse?) -> Unit) {
        scope.launch { onResult(getStatsAsync(request).getOrNull()) }
    }

    // Same contract as follow: onResult runs on a background thread and gets null on failure.
    override fun isFollowing(request: IsFollowingRequest, onResult: (IsFollowingResponse?) -> Unit) {
        scope.launch { onResult(isFollowingAsync(request).getOrNull()) }
    }

    // ── Suspend implementations ──────────────────────────────────────────────

    suspend fun followAsync(request: FollowRequest): Result<FollowResponse> {
        // Performs the follow call. Apart from cancellation it never throws: success yields the
        // decoded FollowResponse, and every other path yields a failed Result holding either the
        // body-read error or an ApiError. A new key is made once per invocation, before the
        // request, and sent in the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        // tag and method are only labels for log lines and for the shared helpers. Renaming method
        // changes log text and error mapping input, not the request sent.
        val tag = TAG; val method = "follow"
        return try {
            // The second argument picks the follow action. All six calls here share the
            // /api/follow/ path and differ only in this action name and in the request and
            // response types.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/follow/", "FOLLOW")) {
                contentType(ContentType.Application.Json); header("Idempotency-Key", idempotencyKey); setBody(request)
            }
            // The status is read up front so the HTTP-error, empty-body and decode-error branches
            // below can all report it.
            val httpCode = response.status.value
            // The body is read before the status check so that error replies still have their text
            // available for apiErrorForErrorBody.
            val bodyResult = readCappedResponseBody(response, tag, method)
            // A failed body read is returned unchanged by a non-local return out of let. Because
            // of this early exit, getOrThrow on the next line cannot throw.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()
            // Example: a 404 reply with a JSON error body returns apiErrorForErrorBody(404, body),
            // and decoding is never attempted.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // A 2xx reply whose body is empty or only whitespace fails as empty_response with its
            // real status, for example 204, instead of being handed to the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            // Decoding has its own try so a malformed 2xx body becomes decode_error carrying the
            // real status, such as 200, instead of falling through to the outer clauses that would
            // label it network_error.
            try {
                val decoded = json.decodeFromString(FollowResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // The decoder's exception message is copied into the ApiError text, so field-level
                // decode detail reaches whoever displays or logs that error.
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) {
            // Cancellation is rethrown before this clause so that cancelling the calling coroutine
            // stops the call instead of producing a failed Result. Without that rethrow, the final
            // Throwable clause would absorb it. ResponseException carries the HTTP response, and
            // turning it into an ApiError is left to apiErrorForResponseException.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // This clause must stay above the IOException clause. Ktor's timeout exception is an
            // IOException subclass and would otherwise be reported as a plain network_error.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // A timeout with a null message still gets the text "Request timed out".
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            // Other I/O failures, for example a dropped connection, become ApiError.Network with
            // code network_error. A null message falls back to "Network I/O error".
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            // Anything not matched above also becomes network_error, so callers see one code for
            // both I/O and unexpected failures. They can tell them apart only by the message or
            // the attached cause.
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    // Follows the same steps and error mapping as followAsync, but sends the UNFOLLOW action and
    // decodes an UnfollowResponse. It also makes its own key, so a follow and an unfollow never
    // share one.
    suspend fun unfollowAsync(request: UnfollowRequest): Result<UnfollowResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG; val method = "unfollow"
        return try {
            // Same base path as follow. Only the action argument tells the endpoint lookup which
            // operation this is.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/follow/", "UNFOLLOW")) {
                contentType(ContentType.Application.Json); header("Idempotency-Key", idempotencyKey); setBody(request)
            }
            val httpCode = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, method)
            // As in followAsync, a body-read failure is returned as-is, before any status or
            // decode handling.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            try {
                val decoded = json.decodeFromString(UnfollowResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) {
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

    // Fetches followers with the same POST, read, status, blank and decode sequence as
    // followAsync, using the GET_FOLLOWERS action and the GetFollowersResponse serializer.
    suspend fun getFollowersAsync(request: GetFollowersRequest): Result<GetFollowersResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG; val method = "getFollowers"
        return try {
            // Although the name reads like a query, this is a POST with the request as a JSON
            // body, the same as the other calls.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/follow/", "GET_FOLLOWERS")) {
                contentType(ContentType.Application.Json); header("Idempotency-Key", idempotencyKey); setBody(request)
            }
            val httpCode = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, method)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            try {
                val decoded = json.decodeFromString(GetFollowersResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                // A 2xx reply that doesn't match GetFollowersResponse fails here as decode_error,
                // not as an empty list.
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) {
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

    // Fetches the accounts being followed with the same sequence and error mapping as followAsync,
    // using the GET_FOLLOWING action and the GetFollowingResponse serializer.
    suspend fun getFollowingAsync(request: GetFollowingRequest): Result<GetFollowingResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG; val method = "getFollowing"
        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/follow/", "GET_FOLLOWING")) {
                contentType(ContentType.Application.Json); header("Idempotency-Key", idempotencyKey); setBody(request)
            }
            val httpCode = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, method)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            try {
                // Only this serializer and the action name differ from getFollowersAsync, so a
                // change to one should usually be mirrored in the other five functions.
                val decoded = json.decodeFromString(GetFollowingResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) {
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

    // Fetches follow statistics with the same sequence and error mapping as followAsync, using the
    // GET_STATS action and the GetStatsResponse serializer.
    suspend fun getStatsAsync(request: GetStatsRequest): Result<GetStatsResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG; val method = "getStats"
        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/follow/", "GET_STATS")) {
                // Even this lookup sends a freshly generated Idempotency-Key header along with the
                // JSON content type and body.
                contentType(ContentType.Application.Json); header("Idempotency-Key", idempotencyKey); setBody(request)
            }
            val httpCode = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, method)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            try {
                val decoded = json.decodeFromString(GetStatsResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) {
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

    // Asks whether a follow relation exists, with the same sequence and error mapping as
    // followAsync, using the IS_FOLLOWING action and the IsFollowingResponse serializer.
    suspend fun isFollowingAsync(request: IsFollowingRequest): Result<IsFollowingResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG; val method = "isFollowing"
        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/follow/", "IS_FOLLOWING")) {
                contentType(ContentType.Application.Json); header("Idempotency-Key", idempotencyKey); setBody(request)
            }
            val httpCode = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, method)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            try {
                // A failure here is a failed Result, not a negative answer. The callback form
                // isFollowing turns it into null, which callers must not read as "not following".
                val decoded = json.decodeFromString(IsFollowingResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) {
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

    // Runs every callback-style call. SupervisorJob keeps one failed launch, such as one whose
    // onResult throws, from cancelling the others. Dispatchers.Default is why onResult runs off
    // the caller's thread. The handler from SeldaroScope, built with TAG, is part of this scope's
    // context.
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    // Holds the log tag and the Koin lookup. Neither depends on an instance.
    companion object {
        // Used as the log tag and handed to the shared helpers and the scope's exception handler.
        private const val TAG = "FollowNetwork"
        // Returns whatever FollowNetwork the Koin root scope holds. get is reified on the declared
        // return type, so Koin must already be started with a FollowNetwork definition, or the
        // lookup throws instead of building a new instance.
        fun shared(): FollowNetwork {
            val scope = KoinPlatform.getKoin().scopeRegistry.rootScope
            return scope.get()
        }
    }
}
