/*
 * Sends referral-program and referral requests to the backend as JSON POSTs and turns each reply
 * into a Result of the typed response. Each operation has a suspend ...Async method. It builds the
 * URL from the shared config, posts the request with an Idempotency-Key header, and reads a
 * size-capped body. It then classifies the outcome as success, HTTP error, empty body, decode
 * error, timeout or network failure. Each callback entry point launches its suspend method on the
 * class's own background scope and passes the callback the value, or null on failure. The json
 * decoder and that scope are the only state, and all calls share them.
 */
package com.seldaro.commerce.feature.referral.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.referral.network.ApplyReferralCodeRequest
import com.seldaro.core.feature.referral.network.ApplyReferralCodeResponse
import com.seldaro.core.feature.referral.network.CompleteReferralRequest
import com.seldaro.core.feature.referral.network.CompleteReferralResponse
import com.seldaro.core.feature.referral.network.CreateReferralProgramRequest
import com.seldaro.core.feature.referral.network.CreateReferralProgramResponse
import com.seldaro.core.feature.referral.network.CreateReferralRequest
import com.seldaro.core.feature.referral.network.CreateReferralResponse
import com.seldaro.core.feature.referral.network.RetrieveReferralProgramRequest
import com.seldaro.core.feature.referral.network.RetrieveReferralProgramResponse
import com.seldaro.core.feature.referral.network.RetrieveReferralRequest
import com.seldaro.core.feature.referral.network.RetrieveReferralResponse
import com.seldaro.core.feature.referral.network.UpdateReferralProgramRequest
import com.seldaro.core.feature.referral.network.UpdateReferralProgramResponse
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
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * ReferralNetwork: Network layer implementation for referral system operations.
 *
 * Transport: Ktor (JSON POST + Idempotency-Key header).
 *
 * Uses IReferralNetwork contract (callback-style).
 */
class ReferralNetwork : IReferralNetwork {

    /**
     * This is the AppJson instance, so whatever settings it carries, such as unknown-key handling,
     * decide whether a 2xx body decodes or fails with decode_error in every method below.
     */
    val json: Json = AppJson.json

    // Fire-and-forget entry points (callback style).
    override fun createProgram(request: CreateReferralProgramRequest, onResult: (CreateReferralProgramResponse?) -> Unit) {
        // The coroutine runs on scope, so onResult is called on a Dispatchers.Default worker and
        // not on the caller's thread. getOrNull drops the ApiError, so every failure kind reaches
        // the callback as the same null. If the coroutine is cancelled, the CancellationException
        // propagates and onResult is never called. An exception thrown inside onResult goes to the
        // logging handler, and because of the SupervisorJob it does not cancel other requests in
        // flight.
        scope.launch { onResult(createProgramAsync(request).getOrNull()) }
    }
    override fun updateProgram(request: UpdateReferralProgramRequest, onResult: (UpdateReferralProgramResponse?) -> Unit) {
        // Same contract as createProgram: a value or null on a background thread. Call
        // updateProgramAsync directly when the caller must tell a timeout from an HTTP error.
        scope.launch { onResult(updateProgramAsync(request).getOrNull()) }
    }
    override fun retrievePrograms(request: RetrieveReferralProgramRequest, onResult: (RetrieveReferralProgramResponse?) -> Unit) {
        // Retrieval is also a POST with a body, so the request object carries the query criteria
        // rather than URL parameters.
        scope.launch { onResult(retrieveProgramsAsync(request).getOrNull()) }
    }
    override fun createReferral(request: CreateReferralRequest, onResult: (CreateReferralResponse?) -> Unit) {
        // Null here covers both transport failure and server rejection; the two cannot be told
        // apart through this callback.
        scope.launch { onResult(createReferralAsync(request).getOrNull()) }
    }
    override fun retrieveReferrals(request: RetrieveReferralRequest, onResult: (RetrieveReferralResponse?) -> Unit) {
        scope.launch { onResult(retrieveReferralsAsync(request).getOrNull()) }
    }
    override fun applyReferralCode(request: ApplyReferralCodeRequest, onResult: (ApplyReferralCodeResponse?) -> Unit) {
        // Applying a code goes through the same fire-and-forget path, so the caller gets no handle
        // to cancel it once launched.
        scope.launch { onResult(applyReferralCodeAsync(request).getOrNull()) }
    }
    override fun completeReferral(request: CompleteReferralRequest, onResult: (CompleteReferralResponse?) -> Unit) {
        // This is the last callback wrapper; each of the seven maps one-to-one onto the ...Async
        // method of the same name.
        scope.launch { onResult(completeReferralAsync(request).getOrNull()) }
    }

    /**
     * Never throws for HTTP or transport problems; every such outcome becomes Result.failure with
     * an ApiError, and only cancellation escapes. For example, a 200 with a valid JSON body gives
     * success, a 200 with body "" gives Server("empty_response") carrying 200, and a 200 with
     * malformed JSON gives Server("decode_error") carrying 200.
     */
    suspend fun createProgramAsync(
        request: CreateReferralProgramRequest
    ): Result<CreateReferralProgramResponse> {
        // The key is taken once per invocation, before the try block, and is sent as the
        // Idempotency-Key header on this single POST.
        val idem = IdempotencyKey.fresh()
        // tag and method label every log line. They are also passed to readCappedResponseBody and
        // apiErrorForResponseException, so failures name the operation.
        val tag = "ReferralNetwork"; val method = "createProgram"
        // The catch order matters. CancellationException is rethrown first so structured
        // cancellation still works. ResponseException gets its own mapping.
        // HttpRequestTimeoutException comes before IOException because Ktor's timeout exception is
        // an IOException subtype and would otherwise be reported as network_error. Throwable is
        // last and catches anything else, including errors from the config lookup or request
        // serialization.
        return try {
            // All seven operations share the "/api/referral/" base and differ only by the
            // operation key passed with it, here CREATE_REFERRAL_PROGRAM.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/referral/", "CREATE_REFERRAL_PROGRAM")
            // setBody(request) depends on seldaroClient's serialization setup to turn the request
            // object into JSON. A serialization failure lands in the Throwable catch as
            // network_error.
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            // The status is captured before the body is read, so the blank-body and decode-error
            // branches can attach the real HTTP code.
            val code = response.status.value
            // The body is read before the status is checked, so error responses still reach
            // apiErrorForErrorBody with their text. A failure from the capped reader returns
            // immediately through the non-local return in getOrElse, with its own error passed
            // through unchanged.
            val body = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            // Non-2xx is handled before the blank check. A 404 with an empty body therefore
            // becomes apiErrorForErrorBody(404, ""), not empty_response.
            if (!response.status.isSuccess()) { SeldaroLogger.e(tag, "$method: HTTP error ($code)"); return Result.failure(apiErrorForErrorBody(code, body)) }
            // isBlank also treats whitespace-only bodies as empty. A 204 No Content is reported as
            // a failure here, because every response type requires a decoded object.
            if (body.isBlank()) { SeldaroLogger.e(tag, "$method: blank response body"); return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code)) }
            // The inner try keeps decode problems apart from transport problems. A malformed 2xx
            // body becomes Server("decode_error") with the status code instead of falling to the
            // outer Throwable catch as network_error. The inner catch still rethrows cancellation
            // first.
            try { val r = json.decodeFromString<CreateReferralProgramResponse>(body); SeldaroLogger.d(tag, "$method: success"); Result.success(r) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e); Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code)) }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { Result.failure(e.apiErrorForResponseException(tag, method)) }
        catch (e: HttpRequestTimeoutException) { SeldaroLogger.e(tag, "$method timed out: ${e.message}", e); Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)) }
        catch (e: java.io.IOException) { SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e); Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e)) }
        catch (t: Throwable) { SeldaroLogger.e(tag, "$method failed: ${t.message}", t); Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t)) }
    }

    /**
     * Same pipeline as createProgramAsync, with the UPDATE_REFERRAL_PROGRAM key and
     * UpdateReferralProgramResponse as the decode target.
     */
    suspend fun updateProgramAsync(
        request: UpdateReferralProgramRequest
    ): Result<UpdateReferralProgramResponse> {
        // A new key comes from IdempotencyKey.fresh() on every call. Retrying by calling this
        // method again sends whatever that call returns, not the previous key.
        val idem = IdempotencyKey.fresh()
        val tag = "ReferralNetwork"; val method = "updateProgram"
        return try {
            // Only the operation key changes between methods. Renaming a key here without the
            // matching config entry breaks just this operation.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/referral/", "UPDATE_REFERRAL_PROGRAM")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val code = response.status.value
            val body = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            // The status is logged without the body; what detail survives is whatever
            // apiErrorForErrorBody extracts from the body.
            if (!response.status.isSuccess()) { SeldaroLogger.e(tag, "$method: HTTP error ($code)"); return Result.failure(apiErrorForErrorBody(code, body)) }
            if (body.isBlank()) { SeldaroLogger.e(tag, "$method: blank response body"); return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code)) }
            try { val r = json.decodeFromString<UpdateReferralProgramResponse>(body); SeldaroLogger.d(tag, "$method: success"); Result.success(r) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e); Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code)) }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { Result.failure(e.apiErrorForResponseException(tag, method)) }
        catch (e: HttpRequestTimeoutException) { SeldaroLogger.e(tag, "$method timed out: ${e.message}", e); Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)) }
        catch (e: java.io.IOException) { SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e); Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e)) }
        catch (t: Throwable) { SeldaroLogger.e(tag, "$method failed: ${t.message}", t); Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t)) }
    }

    /**
     * Same pipeline as the other ...Async methods, decoding into RetrieveReferralProgramResponse.
     * Although it only reads, it still sends an Idempotency-Key header like the writes.
     */
    suspend fun retrieveProgramsAsync(
        request: RetrieveReferralProgramRequest
    ): Result<RetrieveReferralProgramResponse> {
        val idem = IdempotencyKey.fresh()
        val tag = "ReferralNetwork"; val method = "retrievePrograms"
        return try {
            // Uses the RETRIEVE_REFERRAL_PROGRAM operation key.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/referral/", "RETRIEVE_REFERRAL_PROGRAM")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val code = response.status.value
            val body = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) { SeldaroLogger.e(tag, "$method: HTTP error ($code)"); return Result.failure(apiErrorForErrorBody(code, body)) }
            if (body.isBlank()) { SeldaroLogger.e(tag, "$method: blank response body"); return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code)) }
            // A successful but empty listing must still be a non-blank JSON document, because a
            // blank body fails at the check above before decoding.
            try { val r = json.decodeFromString<RetrieveReferralProgramResponse>(body); SeldaroLogger.d(tag, "$method: success"); Result.success(r) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e); Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code)) }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { Result.failure(e.apiErrorForResponseException(tag, method)) }
        catch (e: HttpRequestTimeoutException) { SeldaroLogger.e(tag, "$method timed out: ${e.message}", e); Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)) }
        catch (e: java.io.IOException) { SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e); Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e)) }
        catch (t: Throwable) { SeldaroLogger.e(tag, "$method failed: ${t.message}", t); Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t)) }
    }

    /**
     * Same pipeline, with the CREATE_REFERRAL key and CreateReferralResponse as the decode target.
     */
    suspend fun createReferralAsync(
        request: CreateReferralRequest
    ): Result<CreateReferralResponse> {
        val idem = IdempotencyKey.fresh()
        val tag = "ReferralNetwork"; val method = "createReferral"
        return try {
            // CREATE_REFERRAL selects the endpoint; the base path is the same literal repeated in
            // every method.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/referral/", "CREATE_REFERRAL")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val code = response.status.value
            // As in every method, the capped read can fail on its own terms, and that failure is
            // returned without the status-based mapping below.
            val body = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) { SeldaroLogger.e(tag, "$method: HTTP error ($code)"); return Result.failure(apiErrorForErrorBody(code, body)) }
            if (body.isBlank()) { SeldaroLogger.e(tag, "$method: blank response body"); return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code)) }
            try { val r = json.decodeFromString<CreateReferralResponse>(body); SeldaroLogger.d(tag, "$method: success"); Result.success(r) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e); Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code)) }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { Result.failure(e.apiErrorForResponseException(tag, method)) }
        catch (e: HttpRequestTimeoutException) { SeldaroLogger.e(tag, "$method timed out: ${e.message}", e); Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)) }
        catch (e: java.io.IOException) { SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e); Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e)) }
        catch (t: Throwable) { SeldaroLogger.e(tag, "$method failed: ${t.message}", t); Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t)) }
    }

    /**
     * Same pipeline, with the RETRIEVE_REFERRALS key and RetrieveReferralResponse as the decode
     * target.
     */
    suspend fun retrieveReferralsAsync(
        request: RetrieveReferralRequest
    ): Result<RetrieveReferralResponse> {
        val idem = IdempotencyKey.fresh()
        val tag = "ReferralNetwork"; val method = "retrieveReferrals"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/referral/", "RETRIEVE_REFERRALS")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val code = response.status.value
            val body = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) { SeldaroLogger.e(tag, "$method: HTTP error ($code)"); return Result.failure(apiErrorForErrorBody(code, body)) }
            if (body.isBlank()) { SeldaroLogger.e(tag, "$method: blank response body"); return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code)) }
            // On success only a debug line is logged; the decoded object is not logged.
            try { val r = json.decodeFromString<RetrieveReferralResponse>(body); SeldaroLogger.d(tag, "$method: success"); Result.success(r) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e); Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code)) }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { Result.failure(e.apiErrorForResponseException(tag, method)) }
        catch (e: HttpRequestTimeoutException) { SeldaroLogger.e(tag, "$method timed out: ${e.message}", e); Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)) }
        catch (e: java.io.IOException) { SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e); Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e)) }
        catch (t: Throwable) { SeldaroLogger.e(tag, "$method failed: ${t.message}", t); Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t)) }
    }

    /**
     * Same pipeline, with the APPLY_REFERRAL_CODE key and ApplyReferralCodeResponse as the decode
     * target.
     */
    suspend fun applyReferralCodeAsync(
        request: ApplyReferralCodeRequest
    ): Result<ApplyReferralCodeResponse> {
        val idem = IdempotencyKey.fresh()
        val tag = "ReferralNetwork"; val method = "applyReferralCode"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/referral/", "APPLY_REFERRAL_CODE")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val code = response.status.value
            val body = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            // A server-side rejection of the code arrives here as a non-2xx status, and its
            // meaning is left to apiErrorForErrorBody.
            if (!response.status.isSuccess()) { SeldaroLogger.e(tag, "$method: HTTP error ($code)"); return Result.failure(apiErrorForErrorBody(code, body)) }
            if (body.isBlank()) { SeldaroLogger.e(tag, "$method: blank response body"); return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code)) }
            try { val r = json.decodeFromString<ApplyReferralCodeResponse>(body); SeldaroLogger.d(tag, "$method: success"); Result.success(r) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e); Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code)) }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { Result.failure(e.apiErrorForResponseException(tag, method)) }
        catch (e: HttpRequestTimeoutException) { SeldaroLogger.e(tag, "$method timed out: ${e.message}", e); Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)) }
        catch (e: java.io.IOException) { SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e); Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e)) }
        catch (t: Throwable) { SeldaroLogger.e(tag, "$method failed: ${t.message}", t); Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t)) }
    }

    /**
     * Same pipeline, with the COMPLETE_REFERRAL key and CompleteReferralResponse as the decode
     * target.
     */
    suspend fun completeReferralAsync(
        request: CompleteReferralRequest
    ): Result<CompleteReferralResponse> {
        val idem = IdempotencyKey.fresh()
        val tag = "ReferralNetwork"; val method = "completeReferral"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/referral/", "COMPLETE_REFERRAL")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val code = response.status.value
            val body = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) { SeldaroLogger.e(tag, "$method: HTTP error ($code)"); return Result.failure(apiErrorForErrorBody(code, body)) }
            // Like every method, a blank 2xx is a failure, so a server that acknowledges
            // completion with no body is reported as empty_response.
            if (body.isBlank()) { SeldaroLogger.e(tag, "$method: blank response body"); return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code)) }
            try { val r = json.decodeFromString<CompleteReferralResponse>(body); SeldaroLogger.d(tag, "$method: success"); Result.success(r) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e); Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code)) }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { Result.failure(e.apiErrorForResponseException(tag, method)) }
        catch (e: HttpRequestTimeoutException) { SeldaroLogger.e(tag, "$method timed out: ${e.message}", e); Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)) }
        catch (e: java.io.IOException) { SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e); Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e)) }
        catch (t: Throwable) { SeldaroLogger.e(tag, "$method failed: ${t.message}", t); Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t)) }
    }

    /**
     * Declared last but initialized at construction, in property order, so it exists before any
     * entry point can launch on it. The SupervisorJob keeps one failed child from cancelling the
     * others. Dispatchers.Default moves the work off the caller's thread. The logging handler
     * receives uncaught exceptions, such as one thrown by an onResult callback. Nothing in this
     * class cancels the scope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("ReferralNetwork")
    )

    /**
     * Singleton resolver: looks up the instance in Koin's global root scope on each call.
     */
    companion object {
        // Whether repeated calls return the same object depends on how ReferralNetwork is
        // registered with Koin. If no definition exists, Koin's get throws instead of returning
        // null.
        fun shared(): ReferralNetwork = KoinPlatform.getKoin().scopeRegistry.rootScope.get<ReferralNetwork>()
    }
}
