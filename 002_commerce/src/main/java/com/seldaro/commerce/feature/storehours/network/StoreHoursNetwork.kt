/*
 * Sends store-hours create, update, delete and retrieve calls to the REST API as JSON POSTs and
 * hands back the decoded StoreHours. Each action has two forms: a callback method that runs on a
 * private coroutine scope and reports every failure as null, and a suspend method that returns a
 * Result whose failures are typed ApiError values. Both forms build the URL through url(action),
 * attach a new Idempotency-Key per call, and encode the body with the shared AppJson instance. The
 * callback forms return before the request finishes, and onResult runs later on a background
 * dispatcher thread.
 */
package com.seldaro.commerce.feature.storehours.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.storehours.model.StoreHours
import com.seldaro.core.feature.storehours.network.CreateStoreHoursRequest
import com.seldaro.core.feature.storehours.network.RetrieveStoreHoursRequest
import com.seldaro.core.feature.storehours.network.UpdateStoreHoursRequest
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
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Store-hours CRUD. All actions POST to the same base path with the action appended;
 * the DELETE body only carries id + businessId.
 */
class StoreHoursNetwork : IStoreHoursNetwork {

    /**
     * TAG labels every log line and the scope's exception handler, so all output from this class
     * can be filtered under one name.
     */
    companion object {
        private const val TAG = "StoreHoursNetwork"

        /** Returns the application-scoped [StoreHoursNetwork] registered in the Koin root scope. */
        fun shared(): StoreHoursNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get<StoreHoursNetwork>()
    }

    /**
     * The same Json configuration is used to encode request bodies and decode StoreHours, so both
     * directions follow the app-wide serialization settings.
     */
    private val json: Json = AppJson.json
    /**
     * SupervisorJob keeps a failure in one launched request from cancelling the other requests
     * running on this scope. Dispatchers.Default runs the network calls and the callbacks off the
     * caller's thread. The logging handler receives exceptions the callback methods rethrow, such
     * as one thrown by onResult itself.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * Appends the action name (CREATE, UPDATE, DELETE or RETRIEVE) to the store-hours base path
     * through SeldaroConfig, so all four operations share one endpoint prefix.
     */
    private fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/store/hours/", action)

    /**
     * Fire-and-forget create: the call returns at once, and onResult is later called on a
     * Default-dispatcher thread with the decoded hours, or with null on a blank body, non-2xx
     * status, decode error or I/O failure.
     */
    override fun create(request: CreateStoreHoursRequest, onResult: (StoreHours?) -> Unit) {
        val method = "create"
        scope.launch {
            // Records whether onResult has already received a decoded value, so the catch block
            // never calls the callback a second time.
            var delivered = false
            try {
                // A new key is generated inside the coroutine for each call, so calling create
                // again after a failure sends a different key and is not treated as a retry of the
                // earlier request.
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("CREATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(CreateStoreHoursRequest.serializer(), request))
                }
                // The whole body is read as text with no size cap, unlike the suspend variants.
                val body = response.bodyAsText()
                // This blank check runs before the status check, so an empty body with any status,
                // for example a 500 with no payload, lands here and is logged as a null payload.
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$method: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "$method: success")
                // A non-2xx status with a non-blank body also yields null. The caller cannot tell
                // this case apart from a successful response whose JSON is null.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$method: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                // The nullable serializer accepts a literal JSON null. A body of "null" decodes to
                // null and is delivered as a normal result, with delivered set to true.
                val decoded = json.decodeFromString(StoreHours.serializer().nullable, body)
                // The flag is set before the callback runs, so if onResult throws, the catch block
                // knows the result was already delivered.
                delivered = true
                onResult(decoded)
            }
            catch (t: Throwable) {
                // Cancellation must propagate to end the coroutine properly. An exception that
                // comes from the caller's own callback is rethrown to the scope handler instead of
                // being reported through a second onResult(null).
                if (t is CancellationException || delivered) {
                    throw t
                }
                SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
                // Any failure before delivery, whether encoding, network or decoding, ends as a
                // single null result after being logged with its cause.
                onResult(null)
            }
        }
    }

    /**
     * Follows the same sequence as create: encode, POST to UPDATE with a new key, blank check,
     * status check, nullable decode, and one callback. Only the request type and action name
     * differ.
     */
    override fun update(request: UpdateStoreHoursRequest, onResult: (StoreHours?) -> Unit) {
        val method = "update"
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(UpdateStoreHoursRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$method: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "$method: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$method: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                val decoded = json.decodeFromString(StoreHours.serializer().nullable, body)
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) {
                    throw t
                }
                SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Builds the request body from the two ids instead of taking a prepared request object. The
     * response is handled exactly like the other callback methods.
     */
    override fun delete(id: String, businessId: String, onResult: (StoreHours?) -> Unit) {
        val method = "delete"
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                // The body is built inside the try, so a failure while constructing or encoding it
                // is also reported as onResult(null).
                val request = DeleteStoreHoursRequest(id = id, businessId = businessId)
                val response: HttpResponse = seldaroClient.post(url("DELETE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(DeleteStoreHoursRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$method: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "$method: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$method: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // The server's reply to a delete is decoded as StoreHours. A JSON null reply
                // reaches the caller as null, just like a failure.
                val decoded = json.decodeFromString(StoreHours.serializer().nullable, body)
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) {
                    throw t
                }
                SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Retrieval also goes out as a POST with a JSON body and an idempotency key, using the same
     * flow as the other callback methods.
     */
    override fun retrieve(request: RetrieveStoreHoursRequest, onResult: (StoreHours?) -> Unit) {
        val method = "retrieve"
        scope.launch {
            var delivered = false
            try {
                // The key is sent even though retrieval reads data, so every action shares the
                // same request shape.
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("RETRIEVE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(RetrieveStoreHoursRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$method: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "$method: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$method: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                val decoded = json.decodeFromString(StoreHours.serializer().nullable, body)
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) {
                    throw t
                }
                SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Suspending create that runs on the caller's coroutine and returns Result. Non-2xx responses,
     * blank bodies, decode failures, timeouts and I/O errors each map to a distinct ApiError,
     * while cancellation is rethrown.
     */
    suspend fun createAsync(request: CreateStoreHoursRequest): Result<StoreHours> {
        // The key is created before the try, once per call. Calling createAsync again after a
        // failure therefore uses a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "create"
        return try {
            val response: HttpResponse = seldaroClient.post(url("CREATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(CreateStoreHoursRequest.serializer(), request))
            }
            val httpCode = response.status.value
            // getOrElse is inline, so this return exits createAsync itself with the failure
            // produced by readCappedResponseBody, for example when the body exceeds its cap.
            val body = response.readCappedResponseBody(TAG, method).getOrElse {
                return Result.failure(it)
            }
            // The status is checked only after the capped body is read, so apiErrorForErrorBody
            // can build the error from the server's payload. For example, a 422 with a JSON error
            // body becomes whatever ApiError that helper derives from code 422 and the body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // A 2xx response with nothing in it is a failure here, not a null success. A 204 with
            // an empty body returns ApiError.Server("empty_response", …, 204).
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            try {
                // The non-nullable serializer rejects a literal JSON null body. Such a response
                // fails decoding and becomes a decode_error, whereas the callback create delivers
                // null.
                val result = json.decodeFromString(StoreHours.serializer(), body)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // Decode failures keep the HTTP code, so callers can tell a malformed 2xx payload
                // from a transport error.
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { Result.failure(e.apiErrorForResponseException(TAG, method)) }
        catch (e: HttpRequestTimeoutException) {
            // The timeout catch comes before the IOException catch, so a request timeout is
            // reported as ApiError.Timeout even where Ktor's timeout type is an IOException
            // subtype.
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Connection and stream failures become ApiError.Network, with a fixed message when
            // the exception has none.
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Anything not matched above, including serialization errors thrown while encoding the
            // request, also becomes a Network error, so the function returns a Result instead of
            // throwing.
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same control flow as createAsync, with UpdateStoreHoursRequest and the UPDATE action. The
     * error mapping and the blank and decode rules are identical.
     */
    suspend fun updateAsync(request: UpdateStoreHoursRequest): Result<StoreHours> {
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "update"
        return try {
            val response: HttpResponse = seldaroClient.post(url("UPDATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(UpdateStoreHoursRequest.serializer(), request))
            }
            val httpCode = response.status.value
            // Returns early from updateAsync with the body-reading failure; no status or decode
            // checks run after it.
            val body = response.readCappedResponseBody(TAG, method).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            try {
                // As in createAsync, a JSON null body is not accepted as an updated record.
                val result = json.decodeFromString(StoreHours.serializer(), body)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { Result.failure(e.apiErrorForResponseException(TAG, method)) }
        catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Builds DeleteStoreHoursRequest from the two ids inside the try. The reply must be a
     * non-blank, decodable StoreHours, or the Result is a failure.
     */
    suspend fun deleteAsync(id: String, businessId: String): Result<StoreHours> {
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "delete"
        return try {
            val request = DeleteStoreHoursRequest(id = id, businessId = businessId)
            val response: HttpResponse = seldaroClient.post(url("DELETE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(DeleteStoreHoursRequest.serializer(), request))
            }
            val httpCode = response.status.value
            // A body that cannot be read or exceeds the cap ends the delete with that failure,
            // whatever the HTTP status was.
            val body = response.readCappedResponseBody(TAG, method).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            try {
                // The deleted record returned by the server is decoded as StoreHours. A successful
                // delete with an empty reply is therefore reported as empty_response, not as
                // success.
                val result = json.decodeFromString(StoreHours.serializer(), body)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { Result.failure(e.apiErrorForResponseException(TAG, method)) }
        catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Suspending retrieve: POSTs the request to the RETRIEVE action and applies the same status,
     * blank-body, decode and exception mapping as the other suspend methods.
     */
    suspend fun retrieveAsync(request: RetrieveStoreHoursRequest): Result<StoreHours> {
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "retrieve"
        return try {
            val response: HttpResponse = seldaroClient.post(url("RETRIEVE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(RetrieveStoreHoursRequest.serializer(), request))
            }
            val httpCode = response.status.value
            // Reading through readCappedResponseBody limits how much of the response is held in
            // memory before any check runs.
            val body = response.readCappedResponseBody(TAG, method).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            try {
                // A retrieve that finds no hours and answers with JSON null yields decode_error,
                // not an empty success.
                val result = json.decodeFromString(StoreHours.serializer(), body)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { Result.failure(e.apiErrorForResponseException(TAG, method)) }
        catch (e: HttpRequestTimeoutException) {
            // A slow retrieve surfaces as ApiError.Timeout carrying the original exception as its
            // cause.
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // The final catch keeps retrieveAsync from throwing anything except cancellation.
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}
