/*
 * Sends campaign and segment requests to the REST API as JSON POSTs and turns every outcome into a
 * Kotlin Result. Each suspend *Async method builds its URL from SeldaroConfig with its own
 * operation name and attaches a newly generated idempotency key. It then reads the body through
 * the capped reader, checks status, blankness and decoding in that order, and maps thrown
 * exceptions to ApiError kinds. The callback methods launch the matching *Async method on a
 * private supervisor scope and pass the decoded value, or null on failure, to the caller. The Json
 * instance and that scope are the only state shared across calls.
 */
package com.seldaro.commerce.feature.campaign.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.campaign.network.CreateCampaignRequest
import com.seldaro.core.feature.campaign.network.CreateCampaignResponse
import com.seldaro.core.feature.campaign.network.CreateSegmentRequest
import com.seldaro.core.feature.campaign.network.CreateSegmentResponse
import com.seldaro.core.feature.campaign.network.LaunchCampaignRequest
import com.seldaro.core.feature.campaign.network.LaunchCampaignResponse
import com.seldaro.core.feature.campaign.network.RetrieveCampaignRequest
import com.seldaro.core.feature.campaign.network.RetrieveCampaignResponse
import com.seldaro.core.feature.campaign.network.RetrieveSegmentRequest
import com.seldaro.core.feature.campaign.network.RetrieveSegmentResponse
import com.seldaro.core.feature.campaign.network.UpdateCampaignRequest
import com.seldaro.core.feature.campaign.network.UpdateCampaignResponse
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
 * Over-the-wire entry point for campaign and segment operations.
 * Each call is a JSON POST carrying a fresh `Idempotency-Key` header.
 */
class CampaignNetwork : ICampaignNetwork {

    /**
     * Shared decoder used by every *Async method; its settings decide which 2xx bodies decode and
     * which end as a decode_error failure.
     */
    val json: Json = AppJson.json

    companion object {
        /**
         * Asks the Koin container on every call, so whether callers share one CampaignNetwork, and
         * therefore one scope, depends on how it is registered there.
         */
        fun shared(): CampaignNetwork = SeldaroKoin.get<CampaignNetwork>()
    }

    /**
     * Fire-and-forget wrapper. onResult runs on Dispatchers.Default, with null on failure. The
     * other callback methods below behave the same way.
     */
    override fun create(request: CreateCampaignRequest, onResult: (CreateCampaignResponse?) -> Unit) {
        // getOrNull drops the error, so a callback caller cannot tell a timeout from a 404; call
        // createAsync when the reason matters. If onResult itself throws, the exception goes to
        // the handler installed in scope, and because the job is a SupervisorJob, other pending
        // calls keep running.
        scope.launch { onResult(createAsync(request).getOrNull()) }
    }

    override fun update(request: UpdateCampaignRequest, onResult: (UpdateCampaignResponse?) -> Unit) {
        // The coroutine belongs to this object's scope, not to the caller, so the request still
        // completes and onResult still fires after the caller has gone away.
        scope.launch { onResult(updateAsync(request).getOrNull()) }
    }

    override fun retrieve(request: RetrieveCampaignRequest, onResult: (RetrieveCampaignResponse?) -> Unit) {
        // Each call runs in its own coroutine on a thread pool, so for two overlapping requests
        // the order in which their onResult calls arrive is not fixed.
        scope.launch { onResult(retrieveAsync(request).getOrNull()) }
    }

    override fun launch(request: LaunchCampaignRequest, onResult: (LaunchCampaignResponse?) -> Unit) {
        // This member is named launch, but the call inside the block is the coroutine builder,
        // because it is invoked explicitly on scope.
        scope.launch { onResult(launchAsync(request).getOrNull()) }
    }

    override fun createSegment(request: CreateSegmentRequest, onResult: (CreateSegmentResponse?) -> Unit) {
        // Same wrapping as the campaign calls, over createSegmentAsync.
        scope.launch { onResult(createSegmentAsync(request).getOrNull()) }
    }

    override fun retrieveSegments(request: RetrieveSegmentRequest, onResult: (RetrieveSegmentResponse?) -> Unit) {
        // Same wrapping as the campaign calls, over retrieveSegmentsAsync; a failure and a missing
        // result both arrive as null.
        scope.launch { onResult(retrieveSegmentsAsync(request).getOrNull()) }
    }

    /**
     * Throws only on cancellation; every HTTP, I/O and decode problem is returned as
     * Result.failure. Because the key is created inside the method, calling it again to retry
     * sends a different Idempotency-Key.
     */
    suspend fun createAsync(request: CreateCampaignRequest): Result<CreateCampaignResponse> {
        // One idempotency key per logical operation.
        val idempotencyKey = IdempotencyKey.fresh()
        // Only op affects the request; tag and fn label log lines and are handed to the capped
        // reader and to apiErrorForResponseException, so a 404 logs as "create: HTTP error (404)".
        val op = "CREATE_CAMPAIGN"; val tag = "CampaignNetwork"; val fn = "create"
        try {
            // All six methods post to the same "/api/campaign/" path and differ only in op, so how
            // op shapes the final URL is decided by getRestApiEndPointFor. The URL is built inside
            // the try, so a failure there lands in the final Throwable handler.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/campaign/", op)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Read the body through the capped reader
            val textResult = readCappedResponseBody(response, tag, fn)
            // onFailure is inline, so this return leaves createAsync itself, not just the lambda,
            // and hands back the reader's failure unchanged, even for a non-2xx response whose
            // body could not be read.
            textResult.onFailure { return Result.failure(it) }
            // Cannot throw here, because the failure case has already returned.
            val text = textResult.getOrThrow()
            // The body is read before this check so that the error text is available. For example,
            // a 409 with a JSON error body becomes apiErrorForErrorBody(409, text).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error (${response.status.value})")
                return Result.failure(apiErrorForErrorBody(response.status.value, text))
            }
            // Only 2xx responses reach this check. A 204 or a whitespace-only body gives
            // empty_response carrying the real status, such as 204, instead of a decode error.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = response.status.value))
            }
            // Decoding has its own try so that a malformed 2xx body is reported as a Server
            // decode_error carrying the 2xx status, such as 200, rather than falling into the
            // outer network handlers.
            return try {
                val decoded = json.decodeFromString<CreateCampaignResponse>(text)
                SeldaroLogger.d(tag, "$fn: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // java.util.concurrent.CancellationException extends IllegalStateException, so
                // without this clause the Exception handler below would swallow cancellation and
                // report it as decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = response.status.value))
            }
        } catch (e: CancellationException) {
            // Rethrown first so that a cancelled coroutine stays cancelled; otherwise the
            // Throwable clause below would turn cancellation into a network_error result.
            throw e
        } catch (e: ResponseException) {
            // Taken only when the client raises a ResponseException. No log line is written in
            // this branch, unlike the branches below; the exception, tag and fn all go to the
            // helper.
            return Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            // Timeouts get their own ApiError.Timeout kind. The clause order decides this: the
            // timeout handler is checked before the IOException one. When e.message is null, the
            // text "Request timed out" is used.
            return Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            // Covers connection and lookup failures surfaced as IOException, for example an
            // UnknownHostException, and reports them as network_error.
            return Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error"))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            // The catch-all also converts JVM Errors and failures from building the URL into
            // network_error results, so none of them propagate to the caller.
            return Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network request failed"))
        }
    }

    /**
     * Same pipeline as createAsync; the request body is an UpdateCampaignRequest and a success
     * decodes as UpdateCampaignResponse.
     */
    suspend fun updateAsync(request: UpdateCampaignRequest): Result<UpdateCampaignResponse> {
        // One idempotency key per logical operation.
        val idempotencyKey = IdempotencyKey.fresh()
        // UPDATE_CAMPAIGN selects the server operation; fn makes log lines read "update: ...".
        val op = "UPDATE_CAMPAIGN"; val tag = "CampaignNetwork"; val fn = "update"
        try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/campaign/", op)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Read the body through the capped reader
            val textResult = readCappedResponseBody(response, tag, fn)
            // Non-local return out of updateAsync, as in createAsync.
            textResult.onFailure { return Result.failure(it) }
            val text = textResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error (${response.status.value})")
                // Status codes outside 200..299 end here with whatever body text was read,
                // possibly empty.
                return Result.failure(apiErrorForErrorBody(response.status.value, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                // Status is the 2xx code that came with the empty body.
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = response.status.value))
            }
            return try {
                val decoded = json.decodeFromString<UpdateCampaignResponse>(text)
                SeldaroLogger.d(tag, "$fn: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                // The decoder's message is embedded in the error text, so the cause is visible
                // without the exception.
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = response.status.value))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            // Same Timeout mapping as in createAsync, with the update label in the log.
            return Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error"))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network request failed"))
        }
    }

    /**
     * Retrieval also goes out as a POST with a JSON body and still carries an Idempotency-Key.
     */
    suspend fun retrieveAsync(request: RetrieveCampaignRequest): Result<RetrieveCampaignResponse> {
        // One idempotency key per logical operation.
        val idempotencyKey = IdempotencyKey.fresh()
        // RETRIEVE_CAMPAIGN routes the call; fn "retrieve" labels the logs.
        val op = "RETRIEVE_CAMPAIGN"; val tag = "CampaignNetwork"; val fn = "retrieve"
        try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/campaign/", op)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Read the body through the capped reader
            val textResult = readCappedResponseBody(response, tag, fn)
            textResult.onFailure { return Result.failure(it) }
            val text = textResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error (${response.status.value})")
                return Result.failure(apiErrorForErrorBody(response.status.value, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = response.status.value))
            }
            return try {
                // A 2xx body whose shape does not match RetrieveCampaignResponse becomes
                // decode_error, not an empty result.
                val decoded = json.decodeFromString<RetrieveCampaignResponse>(text)
                SeldaroLogger.d(tag, "$fn: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = response.status.value))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error"))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network request failed"))
        }
    }

    /**
     * Same pipeline for launching; on any failure, including a timeout, the caller receives a
     * failure and does not learn whether the server ran the launch.
     */
    suspend fun launchAsync(request: LaunchCampaignRequest): Result<LaunchCampaignResponse> {
        // One idempotency key per logical operation.
        val idempotencyKey = IdempotencyKey.fresh()
        // LAUNCH_CAMPAIGN routes the call; fn "launch" labels the logs.
        val op = "LAUNCH_CAMPAIGN"; val tag = "CampaignNetwork"; val fn = "launch"
        try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/campaign/", op)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Read the body through the capped reader
            val textResult = readCappedResponseBody(response, tag, fn)
            textResult.onFailure { return Result.failure(it) }
            val text = textResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error (${response.status.value})")
                // A rejected launch, such as a 4xx, comes back as the error built from the status
                // and body.
                return Result.failure(apiErrorForErrorBody(response.status.value, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = response.status.value))
            }
            return try {
                val decoded = json.decodeFromString<LaunchCampaignResponse>(text)
                SeldaroLogger.d(tag, "$fn: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = response.status.value))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error"))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network request failed"))
        }
    }

    /**
     * Segment creation uses the campaign path as well; only the CREATE_SEGMENT op tells it apart
     * from campaign calls.
     */
    suspend fun createSegmentAsync(request: CreateSegmentRequest): Result<CreateSegmentResponse> {
        // One idempotency key per logical operation.
        val idempotencyKey = IdempotencyKey.fresh()
        // fn "createSegment" makes log lines such as "createSegment: blank response body".
        val op = "CREATE_SEGMENT"; val tag = "CampaignNetwork"; val fn = "createSegment"
        try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/campaign/", op)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Read the body through the capped reader
            val textResult = readCappedResponseBody(response, tag, fn)
            textResult.onFailure { return Result.failure(it) }
            val text = textResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error (${response.status.value})")
                return Result.failure(apiErrorForErrorBody(response.status.value, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = response.status.value))
            }
            return try {
                // Success yields CreateSegmentResponse; any parse problem is caught by the inner
                // try below.
                val decoded = json.decodeFromString<CreateSegmentResponse>(text)
                SeldaroLogger.d(tag, "$fn: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = response.status.value))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error"))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network request failed"))
        }
    }

    /**
     * Fetches segments through the same pipeline with op RETRIEVE_SEGMENTS; a blank 2xx body is a
     * failure, not an empty list.
     */
    suspend fun retrieveSegmentsAsync(request: RetrieveSegmentRequest): Result<RetrieveSegmentResponse> {
        // One idempotency key per logical operation.
        val idempotencyKey = IdempotencyKey.fresh()
        val op = "RETRIEVE_SEGMENTS"; val tag = "CampaignNetwork"; val fn = "retrieveSegments"
        try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/campaign/", op)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Read the body through the capped reader
            val textResult = readCappedResponseBody(response, tag, fn)
            textResult.onFailure { return Result.failure(it) }
            val text = textResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error (${response.status.value})")
                // The error body is passed along even when it is not JSON.
                return Result.failure(apiErrorForErrorBody(response.status.value, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                // With status 200 and body "  ", this returns Server(empty_response, status =
                // 200).
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = response.status.value))
            }
            return try {
                val decoded = json.decodeFromString<RetrieveSegmentResponse>(text)
                SeldaroLogger.d(tag, "$fn: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                // The decode_error status is the successful HTTP code, so callers checking status
                // alone may read it as success.
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = response.status.value))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error"))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            // Last-resort mapping for segment retrieval, with the same "Network request failed"
            // fallback text when e.message is null.
            return Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network request failed"))
        }
    }

    /**
     * Initialized with the other properties at construction even though it is declared last, so it
     * exists before any callback method runs. SupervisorJob keeps one failed child from cancelling
     * the scope, so later calls can still launch. The handler is labelled "CampaignNetwork".
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("CampaignNetwork"))
}
