/*
 * Sends create, update, retrieve and evaluate requests for feature flags as JSON POSTs and turns
 * each reply into a Result holding either the decoded response or an ApiError. Each suspend method
 * follows the same path: take a key from IdempotencyKey.fresh(), resolve the URL from
 * SeldaroConfig, post, read the capped body, reject non-2xx and blank bodies, decode, then map any
 * thrown exception by type. The callback methods launch the matching suspend method on a scope
 * owned by this class and reduce any failure to null. The scope and the Json decoder are the only
 * state the methods share.
 */
package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.experiment.network.CreateFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.CreateFeatureFlagResponse
import com.seldaro.core.feature.experiment.network.EvaluateFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.EvaluateFeatureFlagResponse
import com.seldaro.core.feature.experiment.network.RetrieveFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.RetrieveFeatureFlagResponse
import com.seldaro.core.feature.experiment.network.UpdateFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.UpdateFeatureFlagResponse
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

/**
 * Gives callers two ways in: callback methods that satisfy IFeatureFlagNetwork, and public suspend
 * methods that keep the full ApiError on failure.
 */
class FeatureFlagNetwork : IFeatureFlagNetwork {

    companion object {
        /**
         * Resolves the instance from SeldaroKoin instead of constructing one, so callers get
         * whatever that registration supplies.
         */
        fun shared(): FeatureFlagNetwork = SeldaroKoin.get()
    }

    /**
     * Used only to decode response bodies; request objects go to setBody instead.
     */
    val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. The handler logs
     * exceptions that escape a launch, such as one thrown from inside an onResult callback.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
        Dispatchers.Default +
        SeldaroScope.loggingExceptionHandler("FeatureFlagNetwork")
    )

    override fun create(request: CreateFeatureFlagRequest, onResult: (CreateFeatureFlagResponse?) -> Unit) {
        // onResult runs on a Dispatchers.Default thread, so a callback that touches UI state must
        // switch threads itself.
        scope.launch {
            val result = createAsync(request)
            // A Result is either success or failure, so exactly one of these two lines invokes
            // onResult. The failure branch passes null, which drops the ApiError; callers that
            // need the error should use createAsync.
            result.onSuccess  { onResult(it) }
            result.onFailure  { onResult(null) }
        }
    }

    override fun update(request: UpdateFeatureFlagRequest, onResult: (UpdateFeatureFlagResponse?) -> Unit) {
        scope.launch {
            val result = updateAsync(request)
            result.onSuccess  { onResult(it) }
            result.onFailure  { onResult(null) }
        }
    }

    override fun retrieve(request: RetrieveFeatureFlagRequest, onResult: (RetrieveFeatureFlagResponse?) -> Unit) {
        scope.launch {
            val result = retrieveAsync(request)
            result.onSuccess  { onResult(it) }
            result.onFailure  { onResult(null) }
        }
    }

    override fun evaluate(request: EvaluateFeatureFlagRequest, onResult: (EvaluateFeatureFlagResponse?) -> Unit) {
        scope.launch {
            val result = evaluateAsync(request)
            result.onSuccess  { onResult(it) }
            result.onFailure  { onResult(null) }
        }
    }

    suspend fun createAsync(request: CreateFeatureFlagRequest): Result<CreateFeatureFlagResponse> {
        // The key is taken once per call, before the request is built, so two separate calls with
        // the same request carry different keys.
        val key = IdempotencyKey.fresh()
        return try {
            // All four methods pass the same path and differ only in the second argument. If this
            // lookup throws, the final Throwable catch turns the failure into a network_error.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/feature-flag/", "CREATE_FEATURE_FLAG")
            val http = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            // The status is read before the body so that it can be attached to the HTTP, empty and
            // decode errors below.
            val status = http.status.value
            // getOrElse is inline, so this return leaves createAsync itself. A failed or over-cap
            // read is therefore returned unchanged, even when the status was not 2xx.
            val body = http.readCappedResponseBody("FeatureFlagNetwork", "create").getOrElse { return Result.failure(it) }
            // A non-2xx reply can reach this point as a returned response or can be thrown as a
            // ResponseException and caught below, depending on how seldaroClient validates
            // responses. Both paths produce an ApiError.
            if (!http.status.isSuccess()) {
                SeldaroLogger.e("FeatureFlagNetwork", "create: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx reply with no body still fails. For example, a 204 with body "" passes
            // isSuccess and then returns an empty_response error that carries status 204.
            if (body.isBlank()) {
                SeldaroLogger.e("FeatureFlagNetwork", "create: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // The nested try keeps decode failures as ApiError.Server "decode_error" with the real
            // status; without it they would fall to the outer Throwable catch and be reported as
            // network_error. Its CancellationException catch comes first so that cancellation is
            // rethrown and is not reported as a decode error.
            try {
                val decoded = json.decodeFromString<CreateFeatureFlagResponse>(body)
                SeldaroLogger.d("FeatureFlagNetwork", "create: success")
                Result.success(decoded)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                SeldaroLogger.e("FeatureFlagNetwork", "create: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { Result.failure(apiErrorForResponseException(e, "FeatureFlagNetwork", "create")) }
        catch (e: HttpRequestTimeoutException) {
            // This catch sits above the IOException catch, so a timeout is reported as
            // ApiError.Timeout and not as a generic network error.
            SeldaroLogger.e("FeatureFlagNetwork", "create timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("FeatureFlagNetwork", "create I/O error: ${e.message}", e)
            // When the exception message is null, the fixed fallback text is used.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // The final catch takes everything else, including Errors and non-I/O failures, and
            // labels it network_error with the throwable kept as the cause.
            SeldaroLogger.e("FeatureFlagNetwork", "create failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Follows the same steps as createAsync; only the endpoint key, the decoded type and the log
     * labels differ.
     */
    suspend fun updateAsync(request: UpdateFeatureFlagRequest): Result<UpdateFeatureFlagResponse> {
        val key = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/feature-flag/", "UPDATE_FEATURE_FLAG")
            val http = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = http.status.value
            // The label "update" is passed so that read failures are logged under this operation.
            val body = http.readCappedResponseBody("FeatureFlagNetwork", "update").getOrElse { return Result.failure(it) }
            if (!http.status.isSuccess()) {
                SeldaroLogger.e("FeatureFlagNetwork", "update: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e("FeatureFlagNetwork", "update: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // Decoding to UpdateFeatureFlagResponse follows whatever settings AppJson.json
                // carries, so a change to that shared instance changes which bodies count as
                // decode_error here.
                val decoded = json.decodeFromString<UpdateFeatureFlagResponse>(body)
                SeldaroLogger.d("FeatureFlagNetwork", "update: success")
                Result.success(decoded)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                SeldaroLogger.e("FeatureFlagNetwork", "update: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { Result.failure(apiErrorForResponseException(e, "FeatureFlagNetwork", "update")) }
        catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("FeatureFlagNetwork", "update timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("FeatureFlagNetwork", "update I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e("FeatureFlagNetwork", "update failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * A lookup-style operation, yet it is still sent as a POST with a JSON body and an
     * Idempotency-Key header, the same as the writes.
     */
    suspend fun retrieveAsync(request: RetrieveFeatureFlagRequest): Result<RetrieveFeatureFlagResponse> {
        val key = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/feature-flag/", "RETRIEVE_FEATURE_FLAG")
            val http = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                // A new key is sent even for retrieval, so the server sees a distinct key on every
                // call.
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = http.status.value
            val body = http.readCappedResponseBody("FeatureFlagNetwork", "retrieve").getOrElse { return Result.failure(it) }
            if (!http.status.isSuccess()) {
                SeldaroLogger.e("FeatureFlagNetwork", "retrieve: HTTP error ($status)")
                // The raw error body and status go to apiErrorForErrorBody, and decoding is never
                // attempted for non-2xx replies.
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e("FeatureFlagNetwork", "retrieve: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<RetrieveFeatureFlagResponse>(body)
                SeldaroLogger.d("FeatureFlagNetwork", "retrieve: success")
                Result.success(decoded)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                SeldaroLogger.e("FeatureFlagNetwork", "retrieve: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { Result.failure(apiErrorForResponseException(e, "FeatureFlagNetwork", "retrieve")) }
        catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("FeatureFlagNetwork", "retrieve timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("FeatureFlagNetwork", "retrieve I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e("FeatureFlagNetwork", "retrieve failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Evaluation uses the same request pipeline; only EVALUATE_FEATURE_FLAG and the response type
     * set it apart.
     */
    suspend fun evaluateAsync(request: EvaluateFeatureFlagRequest): Result<EvaluateFeatureFlagResponse> {
        val key = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/feature-flag/", "EVALUATE_FEATURE_FLAG")
            val http = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = http.status.value
            // For a 500 reply, the body is read, the status check fails and the result is
            // apiErrorForErrorBody(500, body). For a 200 with valid JSON, the result is success
            // with the decoded EvaluateFeatureFlagResponse.
            val body = http.readCappedResponseBody("FeatureFlagNetwork", "evaluate").getOrElse { return Result.failure(it) }
            if (!http.status.isSuccess()) {
                SeldaroLogger.e("FeatureFlagNetwork", "evaluate: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e("FeatureFlagNetwork", "evaluate: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // A 200 whose body is not valid JSON for this type ends in decode_error with
                // status 200.
                val decoded = json.decodeFromString<EvaluateFeatureFlagResponse>(body)
                SeldaroLogger.d("FeatureFlagNetwork", "evaluate: success")
                Result.success(decoded)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                SeldaroLogger.e("FeatureFlagNetwork", "evaluate: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { Result.failure(apiErrorForResponseException(e, "FeatureFlagNetwork", "evaluate")) }
        catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("FeatureFlagNetwork", "evaluate timed out: ${e.message}", e)
            // message falls back to the fixed text when the timeout exception has no message; the
            // exception itself is kept as the cause.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("FeatureFlagNetwork", "evaluate I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e("FeatureFlagNetwork", "evaluate failed: ${t.message}", t)
            // If the launch that called evaluateAsync is cancelled, the earlier
            // CancellationException catch rethrows before reaching here, so cancellation never
            // turns into a network_error.
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}
