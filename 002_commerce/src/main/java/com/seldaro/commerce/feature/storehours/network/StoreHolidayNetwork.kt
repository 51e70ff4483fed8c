/*
 * Sends create, update, delete and retrieve calls for store holidays as JSON POSTs to one endpoint
 * family, each with an Idempotency-Key header. There are two styles side by side. The suspend
 * *Async methods return a Result that holds either decoded data or an ApiError. The callback
 * methods launch on a private background scope and pass a nullable value or a list to onResult.
 * The delete and retrieve callbacks just unwrap their Async versions, but the create and update
 * callbacks run their own request and decode path with different checks. All methods share one
 * JSON instance, one scope and the TAG used in log lines.
 */
package com.seldaro.commerce.feature.storehours.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.storehours.model.StoreHoliday
import com.seldaro.core.feature.storehours.network.CreateStoreHolidayRequest
import com.seldaro.core.feature.storehours.network.RetrieveStoreHolidayRequest
import com.seldaro.core.feature.storehours.network.UpdateStoreHolidayRequest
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

class StoreHolidayNetwork : IStoreHolidayNetwork {
    /**
     * Shared serializer settings used for every request body and response, so changing AppJson
     * changes how all four calls encode and decode.
     */
    private val json = AppJson.json

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or its sibling calls.
     * Dispatchers.Default means every onResult callback runs on a background thread, so callers
     * must not assume they are on the main thread. Exceptions that escape a launch go to the
     * handler built from SeldaroScope with this TAG.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG),
    )

    /**
     * Every call builds its endpoint from the same path plus an upper-case action word (CREATE,
     * UPDATE, DELETE or RETRIEVE). The config object decides how the two are joined.
     */
    private fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/store/holiday/", action)

    /**
     * Sends its own request instead of calling createAsync, so its outcome rules differ. A blank
     * body yields null before the status is looked at, a non-2xx status yields null, and otherwise
     * the body is decoded as a nullable StoreHoliday. For example, a 404 with an empty body
     * reaches onResult(null) through the blank-body branch, while createAsync would return the
     * error built by apiErrorForErrorBody(404, "").
     */
    override fun create(request: CreateStoreHolidayRequest, onResult: (StoreHoliday?) -> Unit) {
        scope.launch {
            // Set just before the success callback. If the caller's onResult then throws, the
            // exception is rethrown to the scope's handler instead of being turned into a second
            // onResult(null).
            var delivered = false
            try {
                val response = seldaroClient.post(url("CREATE")) {
                    contentType(ContentType.Application.Json)
                    // A new key is generated for each create call made through this method.
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    setBody(json.encodeToString(CreateStoreHolidayRequest.serializer(), request))
                }
                // Reads the whole body as text directly, unlike the Async methods, which read it
                // through readCappedResponseBody.
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "create: null response or payload")
                    onResult(null)
                } else {
                    SeldaroLogger.d(TAG, "create: success")
                    // Checked only after the body is known to be non-blank, so the status decides
                    // the outcome only when the server sent some text.
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                        onResult(null)
                    } else {
                        // Decoding to a nullable type lets a body of the JSON literal null produce
                        // null instead of throwing. Malformed JSON throws and is caught below,
                        // which also gives onResult(null).
                        val decoded = json.decodeFromString<StoreHoliday?>(body)
                        delivered = true
                        onResult(decoded)
                    }
                }
            } catch (t: Throwable) {
                // Cancellation must propagate so the coroutine stops. Once delivered is true, the
                // error came from the caller's callback, so it is rethrown rather than reported as
                // a failed request.
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Same flow as create, with the UPDATE action and an UpdateStoreHolidayRequest body. The
     * delivered flag and the rethrow rules work exactly as they do in create.
     */
    override fun update(request: UpdateStoreHolidayRequest, onResult: (StoreHoliday?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val response = seldaroClient.post(url("UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    setBody(json.encodeToString(UpdateStoreHolidayRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "update: null response or payload")
                    onResult(null)
                } else {
                    SeldaroLogger.d(TAG, "update: success")
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                        onResult(null)
                    } else {
                        val decoded = json.decodeFromString<StoreHoliday?>(body)
                        delivered = true
                        onResult(decoded)
                    }
                }
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Wraps deleteAsync, and any failure (HTTP error, timeout or decode error) collapses to null.
     * The callback therefore cannot tell which kind of failure happened.
     */
    override fun delete(id: String, businessId: String, onResult: (StoreHoliday?) -> Unit) {
        scope.launch {
            onResult(deleteAsync(id, businessId).getOrNull())
        }
    }

    /**
     * Wraps retrieveAsync and substitutes an empty list on failure. A failed call and a store with
     * no holidays both reach onResult as emptyList().
     */
    override fun retrieve(businessId: String, storeId: String, onResult: (List<StoreHoliday>) -> Unit) {
        scope.launch {
            onResult(retrieveAsync(businessId, storeId).getOrDefault(emptyList()))
        }
    }

    /**
     * Maps every outcome to a Result, turning network and protocol problems into ApiError
     * subtypes; only cancellation escapes as an exception. The checks run in a fixed order: capped
     * read, then status, then blankness, then decode. For example, a 500 with body "" goes to
     * apiErrorForErrorBody(500, ""), while a 200 with a whitespace-only body gives ApiError.Server
     * with code empty_response and status 200.
     */
    suspend fun createAsync(request: CreateStoreHolidayRequest): Result<StoreHoliday> {
        // One idempotency key per call.
        val key = IdempotencyKey.fresh()
        // Used as the operation name in the log lines and passed to the shared helpers alongside
        // TAG.
        val method = "create"
        return try {
            val response: HttpResponse = seldaroClient.post(url("CREATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(json.encodeToString(CreateStoreHolidayRequest.serializer(), request))
            }
            // Captured before the body is read so every later failure can carry the HTTP status.
            // The capped read that follows uses getOrElse, whose inline lambda lets return leave
            // createAsync at once with the reader's own failure.
            val code = response.status.value
            // Read the body through the capped reader.
            val bodyText = readCappedResponseBody(response, TAG, method)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                // The error body text is passed on together with the status, so the resulting
                // ApiError is built from both.
                return Result.failure(apiErrorForErrorBody(code, bodyText))
            }

            if (bodyText.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = code))
            }

            // Decoding is non-nullable here, so a body of JSON null fails as decode_error instead
            // of producing null as the callback version does.
            try {
                val parsed = json.decodeFromString(StoreHoliday.serializer(), bodyText)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = code))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (te: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${te.message}", te)
            Result.failure(ApiError.Timeout(message = te.message ?: "Request timed out", cause = te))
        } catch (io: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${io.message}", io)
            Result.failure(ApiError.Network(code = "network_error", message = io.message ?: "Network I/O error", cause = io))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Same steps and error mapping as createAsync, with the UPDATE action and an
     * UpdateStoreHolidayRequest body. Keep the four Async methods in step when changing the shared
     * rules, since each repeats the same sequence.
     */
    suspend fun updateAsync(request: UpdateStoreHolidayRequest): Result<StoreHoliday> {
        // One idempotency key per call.
        val key = IdempotencyKey.fresh()
        val method = "update"
        return try {
            val response: HttpResponse = seldaroClient.post(url("UPDATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(json.encodeToString(UpdateStoreHolidayRequest.serializer(), request))
            }
            val code = response.status.value
            // Read the body through the capped reader.
            val bodyText = readCappedResponseBody(response, TAG, method)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, bodyText))
            }

            if (bodyText.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = code))
            }

            try {
                val parsed = json.decodeFromString(StoreHoliday.serializer(), bodyText)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = code))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (te: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${te.message}", te)
            Result.failure(ApiError.Timeout(message = te.message ?: "Request timed out", cause = te))
        } catch (io: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${io.message}", io)
            Result.failure(ApiError.Network(code = "network_error", message = io.message ?: "Network I/O error", cause = io))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Builds a DeleteStoreHolidayRequest from id and businessId, then follows createAsync's steps.
     * The success body must decode to a single StoreHoliday, so a 2xx with an empty body fails as
     * empty_response rather than counting as a plain acknowledgement.
     */
    suspend fun deleteAsync(id: String, businessId: String): Result<StoreHoliday> {
        // One idempotency key per call.
        val key = IdempotencyKey.fresh()
        val method = "delete"
        return try {
            val body = DeleteStoreHolidayRequest(id, businessId)
            val response: HttpResponse = seldaroClient.post(url("DELETE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(json.encodeToString(DeleteStoreHolidayRequest.serializer(), body))
            }
            val code = response.status.value
            // Read the body through the capped reader.
            val bodyText = readCappedResponseBody(response, TAG, method)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, bodyText))
            }

            if (bodyText.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = code))
            }

            try {
                val parsed = json.decodeFromString(StoreHoliday.serializer(), bodyText)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = code))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (te: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${te.message}", te)
            Result.failure(ApiError.Timeout(message = te.message ?: "Request timed out", cause = te))
        } catch (io: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${io.message}", io)
            Result.failure(ApiError.Network(code = "network_error", message = io.message ?: "Network I/O error", cause = io))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Same steps as createAsync, but it decodes a JSON array. A 2xx body of [] succeeds with an
     * empty list, a blank body fails as empty_response, and a single object instead of an array
     * fails as decode_error.
     */
    suspend fun retrieveAsync(businessId: String, storeId: String): Result<List<StoreHoliday>> {
        // One idempotency key per call.
        val key = IdempotencyKey.fresh()
        val method = "retrieve"
        return try {
            // The lookup keys travel in a POST body, like the other three actions, and the request
            // carries its own idempotency key.
            val body = RetrieveStoreHolidayRequest(businessId, storeId)
            val response: HttpResponse = seldaroClient.post(url("RETRIEVE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(json.encodeToString(RetrieveStoreHolidayRequest.serializer(), body))
            }
            val code = response.status.value
            // Read the body through the capped reader.
            val bodyText = readCappedResponseBody(response, TAG, method)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, bodyText))
            }

            if (bodyText.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = code))
            }

            try {
                // ListSerializer wraps the element serializer, so one bad element makes the whole
                // list fail as decode_error rather than being skipped.
                val parsed = json.decodeFromString(ListSerializer(StoreHoliday.serializer()), bodyText)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = code))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (te: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${te.message}", te)
            Result.failure(ApiError.Timeout(message = te.message ?: "Request timed out", cause = te))
        } catch (io: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${io.message}", io)
            Result.failure(ApiError.Network(code = "network_error", message = io.message ?: "Network I/O error", cause = io))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    companion object {
        private const val TAG = "StoreHolidayNetwork"
        /**
         * Resolves the instance from the Koin container through SeldaroKoin. Whether callers share
         * one scope and one instance depends on how that container registers this class.
         */
        fun shared(): StoreHolidayNetwork = SeldaroKoin.get<StoreHolidayNetwork>()
    }
}
