/*
 * Sends the email feature's requests as JSON POSTs to REST endpoints under one base path and
 * returns each parsed reply or a typed ApiError in a Result. The five suspend methods share one
 * flow: make a fresh idempotency key, build the URL, post, read a size-capped body, check the
 * status, reject a blank body, then decode with the shared json instance. The callback methods run
 * those suspend methods on this class's own coroutine scope and pass on only the value, or null on
 * failure. Cancellation is rethrown at every level, so it ends the coroutine instead of turning
 * into a failed Result.
 */
package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.email.network.DeleteEmailTemplateRequest
import com.seldaro.core.feature.email.network.EmailLogsResponse
import com.seldaro.core.feature.email.network.EmailTemplateResponse
import com.seldaro.core.feature.email.network.EmailTemplatesResponse
import com.seldaro.core.feature.email.network.RetrieveEmailLogsRequest
import com.seldaro.core.feature.email.network.RetrieveEmailTemplatesRequest
import com.seldaro.core.feature.email.network.SaveEmailTemplateRequest
import com.seldaro.core.feature.email.network.SendEmailRequest
import com.seldaro.core.feature.email.network.SendEmailResponse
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
import org.koin.mp.KoinPlatform

/**
 * Live HTTP implementation for the `email` feature (`/api/email/`).
 *
 * Ktor + `kotlinx.serialization` (via [AppJson]).
 */
class EmailNetwork : IEmailNetwork {
    /**
     * Every decode in this class uses this one instance, so changing AppJson's settings, such as
     * how unknown keys are handled, changes how all five replies parse.
     */
    internal val json = AppJson.json

    companion object {
        /**
         * Used as the log tag and also passed to the body-reading and error-mapping helpers, so
         * their messages carry the same label.
         */
        private const val TAG = "EmailNetwork"

        /**
         * Returns the instance held in Koin's root scope rather than making a new one, so Koin
         * must already be started with an EmailNetwork definition or the lookup throws.
         */
        fun shared(): EmailNetwork {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get()
        }
    }

    // SupervisorJob so one failed request doesn't cancel sibling calls.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("EmailNetwork"))

    /**
     * The callback gets the decoded reply or null, and getOrNull drops the ApiError detail;
     * callers that need the failure reason should call sendAsync directly. onResult runs on a
     * Dispatchers.Default worker, not on the caller's thread.
     */
    override fun send(request: SendEmailRequest, onResult: (SendEmailResponse?) -> Unit) {
        scope.launch { onResult(sendAsync(request).getOrNull()) }
    }

    /**
     * Same wrapper pattern: null means any failure (HTTP error, blank body, decode error, timeout
     * or I/O), with no way to tell them apart here.
     */
    override fun saveTemplate(request: SaveEmailTemplateRequest, onResult: (EmailTemplateResponse?) -> Unit) {
        scope.launch { onResult(saveTemplateAsync(request).getOrNull()) }
    }

    override fun retrieveTemplates(request: RetrieveEmailTemplatesRequest, onResult: (EmailTemplatesResponse?) -> Unit) {
        scope.launch { onResult(retrieveTemplatesAsync(request).getOrNull()) }
    }

    /**
     * Delete decodes into the same EmailTemplateResponse type as save, so both callbacks take the
     * same handler type.
     */
    override fun deleteTemplate(request: DeleteEmailTemplateRequest, onResult: (EmailTemplateResponse?) -> Unit) {
        scope.launch { onResult(deleteTemplateAsync(request).getOrNull()) }
    }

    override fun retrieveLogs(request: RetrieveEmailLogsRequest, onResult: (EmailLogsResponse?) -> Unit) {
        scope.launch { onResult(retrieveLogsAsync(request).getOrNull()) }
    }

    /** POST `/api/email/send`. */
    suspend fun sendAsync(request: SendEmailRequest): Result<SendEmailResponse> {
        // Made once per call and before the try, so the key stays fixed for this attempt; two
        // separate calls with identical requests still send different keys.
        val idempotencyKey = IdempotencyKey.fresh()
        // Short label used in every log line and handed to the helpers so their failures name this
        // operation.
        val method = "send"
        return try {
            // Kept inside the try, so if building the URL throws, the Throwable branch below
            // reports it as ApiError.Network "network_error", not as a config error.
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/email/", "send")

            // A non-2xx reply may arrive here as a response or as a thrown ResponseException,
            // depending on the client's setup; both paths are handled below.
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Captured before the body is read so every error built below can carry the status
            // code.
            val httpCode = response.status.value
            // The body is read before the status check so error replies can be passed to
            // apiErrorForErrorBody. If the capped read fails, getOrElse returns that failure
            // straight out of sendAsync without wrapping it again.
            val raw = response.readCappedResponseBody(TAG, method)
                .getOrElse { return Result.failure(it) }

            // Any status outside 2xx becomes whatever ApiError apiErrorForErrorBody builds from
            // the code and raw body, for example a 404 with a JSON error payload.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, raw))
            }
            // A 2xx with an empty or whitespace-only body is checked before decoding. Without this
            // check, decoding "" would throw and the reply would be reported as decode_error
            // instead of empty_response.
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }

            // This inner try keeps decode failures classed as ApiError.Server "decode_error" with
            // the real status code. Otherwise they would reach the outer catch-all and look like
            // network errors.
            val parsed = try {
                json.decodeFromString(SendEmailResponse.serializer(), raw)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }

            SeldaroLogger.d(TAG, "$method: success")
            Result.success(parsed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /** POST `/api/email/template/save`. */
    suspend fun saveTemplateAsync(request: SaveEmailTemplateRequest): Result<EmailTemplateResponse> {
        // Same flow as sendAsync; only the endpoint suffix, label and reply type differ, so a
        // change to one method's error handling usually belongs in all five.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "saveTemplate"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/email/", "template/save")

            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value
            val raw = response.readCappedResponseBody(TAG, method)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, raw))
            }
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }

            val parsed = try {
                // Save replies decode as one EmailTemplateResponse; a 2xx body whose shape doesn't
                // match ends as decode_error.
                json.decodeFromString(EmailTemplateResponse.serializer(), raw)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }

            SeldaroLogger.d(TAG, "$method: success")
            Result.success(parsed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /** POST `/api/email/template/retrieve`. */
    suspend fun retrieveTemplatesAsync(request: RetrieveEmailTemplatesRequest): Result<EmailTemplatesResponse> {
        // Retrieval also goes out as a POST with an idempotency key, because the request object is
        // sent as a JSON body.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "retrieveTemplates"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/email/", "template/retrieve")

            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value
            val raw = response.readCappedResponseBody(TAG, method)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, raw))
            }
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }

            val parsed = try {
                // The list reply decodes as EmailTemplatesResponse; a blank 2xx body has already
                // been rejected above, so an empty list must arrive as real JSON.
                json.decodeFromString(EmailTemplatesResponse.serializer(), raw)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }

            SeldaroLogger.d(TAG, "$method: success")
            Result.success(parsed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /** POST `/api/email/template/delete`. */
    suspend fun deleteTemplateAsync(request: DeleteEmailTemplateRequest): Result<EmailTemplateResponse> {
        // Delete follows the same flow, and a successful reply carries an EmailTemplateResponse
        // body, not an empty one.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "deleteTemplate"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/email/", "template/delete")

            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value
            val raw = response.readCappedResponseBody(TAG, method)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, raw))
            }
            // A delete endpoint that answers 2xx with no body will be reported here as
            // empty_response, even though the server accepted the request.
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }

            val parsed = try {
                json.decodeFromString(EmailTemplateResponse.serializer(), raw)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }

            SeldaroLogger.d(TAG, "$method: success")
            Result.success(parsed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /** POST `/api/email/log/retrieve`. */
    suspend fun retrieveLogsAsync(request: RetrieveEmailLogsRequest): Result<EmailLogsResponse> {
        // Logs are fetched from the "log/retrieve" suffix under the same base path as the other
        // four operations.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "retrieveLogs"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/email/", "log/retrieve")

            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value
            val raw = response.readCappedResponseBody(TAG, method)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, raw))
            }
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }

            val parsed = try {
                // The logs reply decodes as EmailLogsResponse with the shared json settings, like
                // every other reply in this class.
                json.decodeFromString(EmailLogsResponse.serializer(), raw)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }

            SeldaroLogger.d(TAG, "$method: success")
            Result.success(parsed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // As in the other four methods, the final branch logs the full exception before
            // wrapping it, so the stack trace is kept even though the callback variant only sees
            // null.
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
