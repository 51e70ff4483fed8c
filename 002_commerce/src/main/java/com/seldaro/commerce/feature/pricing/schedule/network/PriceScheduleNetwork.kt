/*
 * Sends price-schedule create, update, delete and retrieve calls to the REST API, each as a JSON
 * POST with a newly generated Idempotency-Key header, in two styles. The callback methods launch a
 * coroutine on the class's private scope and hand the caller a PriceSchedule or null, folding
 * request, HTTP and decode failures into null. The Async suspend methods run in the caller's
 * coroutine and return a Result whose failure carries an ApiError. Both styles share the url
 * helper, the AppJson instance and seldaroClient, and keep no state between calls, so calls may be
 * made in any order or at the same time.
 */
package com.seldaro.commerce.feature.pricing.schedule.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.pricing.model.PriceSchedule
import com.seldaro.core.feature.pricing.network.CreatePriceScheduleRequest
import com.seldaro.core.feature.pricing.network.RetrievePriceScheduleRequest
import com.seldaro.core.feature.pricing.network.UpdatePriceScheduleRequest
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Default [IPriceScheduleNetwork].
 *
 * Shared API client for price-schedule endpoints. Every request is a JSON
 * POST that carries a freshly generated `Idempotency-Key` header.
 */
class PriceScheduleNetwork : IPriceScheduleNetwork {

    /**
     * Scope for the callback methods. SupervisorJob keeps one failed launch from cancelling the
     * scope or other requests in flight. Work runs on Dispatchers.Default. Anything rethrown out
     * of a launch, other than cancellation, goes to the logging handler tagged
     * PriceScheduleNetwork rather than to the caller.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("PriceScheduleNetwork")
    )

    /**
     * Taken from AppJson so request encoding and response decoding in all eight methods use one
     * configuration.
     */
    private val json: Json = AppJson.json

    /**
     * Passes the fixed schedule path and an action name such as CREATE to the configured REST
     * endpoint. The methods differ only in this action string and the body they encode.
     */
    private fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/pricing/schedule/", action)

    // region Callback helpers

    override fun create(
        request: CreatePriceScheduleRequest,
        onResult: (PriceSchedule?) -> Unit
    ) {
        // Returns at once. onResult is called later on a Dispatchers.Default thread, not on the
        // caller's thread. It receives the decoded schedule, or null for a blank body, a non-2xx
        // status or a thrown error.
        scope.launch {
            // Set just before the decoded value is handed over. If the caller's callback then
            // throws, the catch rethrows to the scope's handler instead of calling onResult(null)
            // a second time.
            var delivered = false
            try {
                // A new key for each call, so calling create twice with the same request sends two
                // different keys.
                val idempotencyKey = IdempotencyKey.fresh()
                val httpResponse = seldaroClient
                    .post(url("CREATE")) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", idempotencyKey)
                        setBody(json.encodeToString(CreatePriceScheduleRequest.serializer(), request))
                    }
                // The whole body is read as text before the status is examined.
                val body = httpResponse.bodyAsText()
                // A blank body ends with null whatever the status; for example, a 204 with no
                // content gives null.
                if (body.isBlank()) { SeldaroLogger.e(TAG, "create: null response or payload"); onResult(null); return@launch }
                SeldaroLogger.d(TAG, "create: success")
                // A non-2xx reply with a body also gives null, for example a 404 carrying error
                // JSON. The status code only reaches the log.
                if (!httpResponse.status.isSuccess()) { SeldaroLogger.e(TAG, "create: HTTP ${httpResponse.status.value}"); onResult(null); return@launch }
                // The serializer is nullable, so a literal null body decodes to null without
                // throwing and is delivered as null.
                val schedule = json.decodeFromString(PriceSchedule.serializer().nullable, body)
                delivered = true
                onResult(schedule)
            } catch (t: Throwable) {
                // Cancellation is rethrown so the coroutine ends without a callback. Any other
                // error before delivery is logged and reported as null, such as a connection
                // failure, a timeout or malformed JSON.
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    override fun update(
        request: UpdatePriceScheduleRequest,
        onResult: (PriceSchedule?) -> Unit
    ) {
        // Same flow as create, using the UPDATE action and an UpdatePriceScheduleRequest body. The
        // result is null on a blank body, a non-2xx status or an error, and the decoded schedule
        // otherwise.
        scope.launch {
            var delivered = false
            try {
                // Fresh key per call, as in create.
                val idempotencyKey = IdempotencyKey.fresh()
                val httpResponse = seldaroClient
                    .post(url("UPDATE")) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", idempotencyKey)
                        setBody(json.encodeToString(UpdatePriceScheduleRequest.serializer(), request))
                    }
                val body = httpResponse.bodyAsText()
                if (body.isBlank()) { SeldaroLogger.e(TAG, "update: null response or payload"); onResult(null); return@launch }
                SeldaroLogger.d(TAG, "update: success")
                if (!httpResponse.status.isSuccess()) { SeldaroLogger.e(TAG, "update: HTTP ${httpResponse.status.value}"); onResult(null); return@launch }
                val schedule = json.decodeFromString(PriceSchedule.serializer().nullable, body)
                // Marks delivery so an exception from the callback is not answered with a second
                // onResult(null).
                delivered = true
                onResult(schedule)
            } catch (t: Throwable) {
                // Cancellation propagates; other failures become null.
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    override fun delete(
        id: String,
        productId: String,
        onResult: (PriceSchedule?) -> Unit
    ) {
        // Takes two identifiers rather than a request object. It then follows create's flow
        // against the DELETE action, and the reply body is decoded as a PriceSchedule.
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                // Wraps the identifiers into the body that is encoded below.
                val bodyRequest = DeletePriceScheduleRequest(id = id, productId = productId)
                val httpResponse = seldaroClient
                    .post(url("DELETE")) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", idempotencyKey)
                        setBody(json.encodeToString(DeletePriceScheduleRequest.serializer(), bodyRequest))
                    }
                val body = httpResponse.bodyAsText()
                if (body.isBlank()) { SeldaroLogger.e(TAG, "delete: null response or payload"); onResult(null); return@launch }
                SeldaroLogger.d(TAG, "delete: success")
                if (!httpResponse.status.isSuccess()) { SeldaroLogger.e(TAG, "delete: HTTP ${httpResponse.status.value}"); onResult(null); return@launch }
                val schedule = json.decodeFromString(PriceSchedule.serializer().nullable, body)
                delivered = true
                onResult(schedule)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    override fun retrieve(
        request: RetrievePriceScheduleRequest,
        onResult: (PriceSchedule?) -> Unit
    ) {
        // Retrieval is also a POST, with the RetrievePriceScheduleRequest in a JSON body and its
        // own fresh Idempotency-Key. Blank bodies, non-2xx statuses and errors all give null, as
        // in the other callback methods.
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val httpResponse = seldaroClient
                    .post(url("RETRIEVE")) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", idempotencyKey)
                        setBody(json.encodeToString(RetrievePriceScheduleRequest.serializer(), request))
                    }
                val body = httpResponse.bodyAsText()
                if (body.isBlank()) { SeldaroLogger.e(TAG, "retrieve: null response or payload"); onResult(null); return@launch }
                SeldaroLogger.d(TAG, "retrieve: success")
                if (!httpResponse.status.isSuccess()) { SeldaroLogger.e(TAG, "retrieve: HTTP ${httpResponse.status.value}"); onResult(null); return@launch }
                val schedule = json.decodeFromString(PriceSchedule.serializer().nullable, body)
                delivered = true
                // Null here means the server sent a literal null; the other failure cases return
                // earlier or pass through the catch.
                onResult(schedule)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    // endregion

    // region Coroutine helpers

    suspend fun createAsync(request: CreatePriceScheduleRequest): Result<PriceSchedule> {
        // Suspends in the caller's coroutine and returns a Result instead of calling back. The key
        // is created before the try, so an exception from IdempotencyKey.fresh reaches the caller
        // directly instead of becoming a Result.
        val idempotencyKey = IdempotencyKey.fresh()
        // Bound once so every log line and helper call below uses the same tag and method name.
        val tag = TAG; val method = "create"
        try {

            // The post and everything after it are covered by the catch clauses after this block,
            // which are tried in order. Cancellation is rethrown and a ResponseException is mapped
            // by apiErrorForResponseException. A request timeout becomes ApiError.Timeout, another
            // IOException becomes ApiError.Network network_error, and any other Throwable is also
            // network_error.
            val httpResponse = seldaroClient
                .post(url("CREATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(CreatePriceScheduleRequest.serializer(), request))
                }
            // Status code kept for every ApiError built below.
            val code = httpResponse.status.value
            // readCappedResponseBody returns a Result. On failure that error is returned
            // unchanged, which ends the call before the status check.
            val raw = readCappedResponseBody(httpResponse, tag = tag, fn = method).getOrElse { return Result.failure(it) }
            // The body is read before this check so the error branch can pass it on. For example,
            // a 409 with a JSON error body becomes Result.failure(apiErrorForErrorBody(409, raw)).
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, raw))
            }
            // Only a 2xx reaches this check, and here a blank body is a failure. A 204 with no
            // content yields ApiError.Server empty_response with code 204.
            if (raw.isBlank()) { SeldaroLogger.e(tag, "$method: blank response body"); return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code)) }
            return try {
                // The serializer is not nullable, so a literal null body fails here and is
                // reported as decode_error rather than success.
                val resp = json.decodeFromString(PriceSchedule.serializer(), raw)
                SeldaroLogger.d(tag, "$method: success"); Result.success(resp)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // CancellationException is caught first because it is an Exception subtype and
                // would otherwise become decode_error. Any other decoding exception becomes
                // ApiError.Server decode_error carrying the 2xx code.
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { return Result.failure(apiErrorForResponseException(e, tag, method)) }
        catch (e: HttpRequestTimeoutException) { SeldaroLogger.e(tag, "$method timed out: ${e.message}", e); return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)) }
        catch (e: java.io.IOException) { SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e); return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e)) }
        catch (t: Throwable) { SeldaroLogger.e(tag, "$method failed: ${t.message}", t); return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t)) }
    }

    /**
     * Same steps and error mapping as createAsync, posting an UpdatePriceScheduleRequest to the
     * UPDATE action. A 2xx reply must decode to a non-null PriceSchedule to succeed.
     */
    suspend fun updateAsync(request: UpdatePriceScheduleRequest): Result<PriceSchedule> {
        // Generated outside the try, so a failure here is thrown, not wrapped.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG; val method = "update"
        try {

            val httpResponse = seldaroClient
                .post(url("UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(UpdatePriceScheduleRequest.serializer(), request))
                }
            val code = httpResponse.status.value
            // A failed body read returns its own error before the status is checked.
            val raw = readCappedResponseBody(httpResponse, tag = tag, fn = method).getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, raw))
            }
            // A blank 2xx body is empty_response carrying the status code.
            if (raw.isBlank()) { SeldaroLogger.e(tag, "$method: blank response body"); return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code)) }
            return try {
                val resp = json.decodeFromString(PriceSchedule.serializer(), raw)
                SeldaroLogger.d(tag, "$method: success"); Result.success(resp)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { return Result.failure(apiErrorForResponseException(e, tag, method)) }
        catch (e: HttpRequestTimeoutException) { SeldaroLogger.e(tag, "$method timed out: ${e.message}", e); return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)) }
        catch (e: java.io.IOException) { SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e); return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e)) }
        catch (t: Throwable) { SeldaroLogger.e(tag, "$method failed: ${t.message}", t); return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t)) }
    }

    suspend fun deleteAsync(
        id: String,
        productId: String
    ): Result<PriceSchedule> {
        // Same steps as createAsync against the DELETE action. The success value is the schedule
        // decoded from the reply, so an empty 2xx body counts as a failure here.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG; val method = "delete"
        try {

            // Built inside the try, so if constructing the body throws, the error is mapped by the
            // catch clauses below like a request failure.
            val bodyRequest = DeletePriceScheduleRequest(id = id, productId = productId)

            val httpResponse = seldaroClient
                .post(url("DELETE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(DeletePriceScheduleRequest.serializer(), bodyRequest))
                }
            val code = httpResponse.status.value
            // The body is read before the status check so apiErrorForErrorBody can use it.
            val raw = readCappedResponseBody(httpResponse, tag = tag, fn = method).getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, raw))
            }
            // The empty_response failure keeps the 2xx code for the caller.
            if (raw.isBlank()) { SeldaroLogger.e(tag, "$method: blank response body"); return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code)) }
            return try {
                val resp = json.decodeFromString(PriceSchedule.serializer(), raw)
                SeldaroLogger.d(tag, "$method: success"); Result.success(resp)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { return Result.failure(apiErrorForResponseException(e, tag, method)) }
        catch (e: HttpRequestTimeoutException) { SeldaroLogger.e(tag, "$method timed out: ${e.message}", e); return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)) }
        catch (e: java.io.IOException) { SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e); return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e)) }
        catch (t: Throwable) { SeldaroLogger.e(tag, "$method failed: ${t.message}", t); return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t)) }
    }

    /**
     * Same steps as createAsync against the RETRIEVE action. A blank or literal null 2xx body is a
     * failure here, whereas the callback retrieve gives null for both.
     */
    suspend fun retrieveAsync(request: RetrievePriceScheduleRequest): Result<PriceSchedule> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG; val method = "retrieve"
        try {

            val httpResponse = seldaroClient
                .post(url("RETRIEVE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(RetrievePriceScheduleRequest.serializer(), request))
                }
            val code = httpResponse.status.value
            // Body read failures end the call with that error.
            val raw = readCappedResponseBody(httpResponse, tag = tag, fn = method).getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, raw))
            }
            // A blank success body is reported as empty_response, not as an absent schedule.
            if (raw.isBlank()) { SeldaroLogger.e(tag, "$method: blank response body"); return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code)) }
            return try {
                val resp = json.decodeFromString(PriceSchedule.serializer(), raw)
                SeldaroLogger.d(tag, "$method: success"); Result.success(resp)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                // The decode failure message includes the parser's message, and the 2xx status
                // code is kept.
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { return Result.failure(apiErrorForResponseException(e, tag, method)) }
        catch (e: HttpRequestTimeoutException) { SeldaroLogger.e(tag, "$method timed out: ${e.message}", e); return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)) }
        catch (e: java.io.IOException) { SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e); return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e)) }
        catch (t: Throwable) { SeldaroLogger.e(tag, "$method failed: ${t.message}", t); return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t)) }
    }

    // endregion

    companion object {
        /**
         * Log tag for every message in this class, also passed to readCappedResponseBody and
         * apiErrorForResponseException. The shared() accessor below resolves this class from the
         * root Koin scope, which needs a matching definition registered before the first call.
         */
        private const val TAG = "PriceScheduleNetwork"

        /** The [PriceScheduleNetwork] singleton resolved from the root Koin scope. */
        fun shared(): PriceScheduleNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }
}
