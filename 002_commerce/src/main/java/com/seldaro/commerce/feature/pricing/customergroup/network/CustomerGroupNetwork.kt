/*
 * Sends customer-group create, update, delete and retrieve calls as JSON POSTs to the pricing REST
 * collection and turns the replies into model objects or errors. Each operation exists twice. The
 * callback form launches on the class's own background scope and reports null on failure. The
 * suspend form returns a Result that carries an ApiError naming the stage that failed. Both forms
 * build the endpoint with url, attach a freshly generated Idempotency-Key header, and encode and
 * decode with the shared AppJson instance. No per-call state is kept between calls, so the methods
 * can be called in any order.
 */
package com.seldaro.commerce.feature.pricing.customergroup.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.pricing.model.CustomerGroup
import com.seldaro.core.feature.pricing.network.CreateCustomerGroupRequest
import com.seldaro.core.feature.pricing.network.RetrieveCustomerGroupRequest
import com.seldaro.core.feature.pricing.network.UpdateCustomerGroupRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Implements ICustomerGroupNetwork. The instance owns one coroutine scope built from a
 * SupervisorJob, Dispatchers.Default and a logging exception handler. Because of the
 * SupervisorJob, one failed callback coroutine does not cancel its siblings, and anything rethrown
 * out of a launch reaches that handler.
 */
class CustomerGroupNetwork : ICustomerGroupNetwork {

    /**
     * A single serializer both encodes request bodies and decodes replies, so both directions
     * follow the same AppJson settings.
     */
    private val json: Json = AppJson.json
    /** networking scope owned by this instance. */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("CustomerGroupNetwork"),
    )

    /**
     * Builds a fully-qualified REST URL for the given endpoint [action]
     * within this feature's collection, resolved against
     * [SeldaroConfig.getRestApiEndPointFor].
     */
    private fun url(action: String): String {
        // Every operation passes the same collection path and varies only the action. For example,
        // url("DELETE") asks the config for the DELETE endpoint under
        // /api/pricing/customer-group/, and SeldaroConfig decides how the two parts are joined.
        return SeldaroConfig.shared().getRestApiEndPointFor("/api/pricing/customer-group/", action)
    }

    /**
     * Fire-and-forget create that returns at once. onResult is later called at most once, with the
     * decoded group or with null. It gets null for a blank body, a non-2xx status, a decode error
     * or a transport exception, and it is skipped if the coroutine is cancelled.
     */
    override fun create(
        request: CreateCustomerGroupRequest,
        onResult: (CustomerGroup?) -> Unit
    ) {
        // The coroutine runs on Dispatchers.Default, so onResult is invoked off the main thread.
        // Callers that touch UI have to switch threads themselves.
        scope.launch {
            // Records that onResult has already been handed a value. An exception thrown by the
            // caller's own callback is then not answered with a second onResult(null).
            var delivered = false
            try {
                // A new key is generated per call, so two create calls with identical requests
                // carry different Idempotency-Key headers.
                val key = IdempotencyKey.fresh()
                val response = getSeldaroClient().post(url("CREATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(json.encodeToString(request))
                }
                // The whole body is read as text before the status is examined, so an error
                // reply's body is read too and then dropped.
                val body = response.bodyAsText()
                // Blankness is tested ahead of the status, so an empty reply yields null whatever
                // its status code, e.g. both 204 and 500 with no body.
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "create: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "create: success")
                // A non-2xx reply with a body also yields null. The status code is only logged, so
                // the callback receives the same null as for a transport failure.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // The body is decoded as nullable, so a literal JSON null is passed on as null. A
                // malformed body throws here and is caught below while delivered is still false,
                // giving onResult(null).
                val result = json.decodeFromString<CustomerGroup?>(body)
                delivered = true
                onResult(result)
            } catch (t: Throwable) {
                // Cancellation is rethrown, so the coroutine ends without any callback. An
                // exception from inside onResult (delivered is true) is rethrown to the scope's
                // exception handler instead of causing a second callback.
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Same flow as create against the UPDATE action. A blank body, a non-2xx status, a decode
     * error or an exception each give onResult(null).
     */
    override fun update(
        request: UpdateCustomerGroupRequest,
        onResult: (CustomerGroup?) -> Unit
    ) {
        scope.launch {
            var delivered = false
            try {
                val key = IdempotencyKey.fresh()
                val response = getSeldaroClient().post(url("UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(json.encodeToString(request))
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "update: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "update: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                val result = json.decodeFromString<CustomerGroup?>(body)
                delivered = true
                onResult(result)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Delete takes only the two ids and builds its request body itself. The reply is decoded as a
     * single CustomerGroup, as in create and update.
     */
    override fun delete(id: String, businessId: String, onResult: (CustomerGroup?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val key = IdempotencyKey.fresh()
                // The request is built inside the try, so a failure while constructing or encoding
                // it is reported as onResult(null) rather than escaping the coroutine.
                val request = DeleteCustomerGroupRequest(id, businessId)
                val response = getSeldaroClient().post(url("DELETE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(json.encodeToString(request))
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "delete: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "delete: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                val result = json.decodeFromString<CustomerGroup?>(body)
                delivered = true
                onResult(result)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Retrieve also goes out as a POST with a fresh idempotency key, but its reply is a list. A
     * JSON null body reaches onResult as null, the same value used for failures.
     */
    override fun retrieve(
        request: RetrieveCustomerGroupRequest,
        onResult: (List<CustomerGroup>?) -> Unit
    ) {
        scope.launch {
            var delivered = false
            try {
                val key = IdempotencyKey.fresh()
                val response = getSeldaroClient().post(url("RETRIEVE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(json.encodeToString(request))
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "retrieve: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "retrieve: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // An empty JSON array decodes to an empty list and is delivered as a result,
                // whereas a blank body gives null.
                val result = json.decodeFromString<List<CustomerGroup>?>(body)
                delivered = true
                onResult(result)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Suspend counterpart of create. Instead of null it returns Result.failure with an ApiError
     * describing the failed stage, and cancellation propagates to the caller rather than becoming
     * a result.
     */
    suspend fun createAsync(request: CreateCustomerGroupRequest): Result<CustomerGroup> {
        // The key is created before the try, once per invocation.
        val key = IdempotencyKey.fresh()
        return try {
            val response = getSeldaroClient().post(url("CREATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(json.encodeToString(request))
            }
            // The helper reads the body under a size cap and returns a Result. A failure from it
            // is passed through unchanged by the fold's onFailure branch.
            val result = response.readCappedResponseBody(TAG, "create")
            // fold is inline, so each return inside onSuccess exits createAsync itself with that
            // Result.
            result.fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        // Non-2xx is checked before blankness here, the reverse of the callback
                        // form. An error status with an empty body therefore still goes to
                        // apiErrorForErrorBody along with its code.
                        val code = response.status.value
                        SeldaroLogger.e(TAG, "create: HTTP error ($code)")
                        return Result.failure(apiErrorForErrorBody(code, body))
                    }
                    if (body.isBlank()) {
                        // Only a 2xx reply reaches this check. An empty one becomes
                        // ApiError.Server with code empty_response and the actual status, e.g.
                        // 204.
                        SeldaroLogger.e(TAG, "create: blank response body")
                        return Result.failure(
                            ApiError.Server(
                                "empty_response",
                                "Server returned empty response",
                                response.status.value
                            )
                        )
                    }
                    try {
                        // The body is decoded as a non-null CustomerGroup, so a JSON null body
                        // fails here and is reported as decode_error rather than as success.
                        val item = json.decodeFromString<CustomerGroup>(body)
                        SeldaroLogger.d(TAG, "create: success")
                        Result.success(item)
                    } catch (e: CancellationException) {
                        // Rethrown so that cancellation during decoding is not turned into a
                        // decode_error by the broader Exception branch below.
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(
                            TAG,
                            "create: 2xx body failed to decode: ${e.message}",
                            e
                        )
                        // A 2xx reply that is not valid CustomerGroup JSON is reported as a server
                        // error that carries the decoder's message and the HTTP status.
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                response.status.value
                            )
                        )
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // This branch has to stay ahead of the Throwable catch, otherwise cancellation would
            // come back as a network_error failure instead of stopping the caller.
            throw e
        } catch (e: ResponseException) {
            // Reached when the HTTP client itself throws for an error status. The shared helper
            // converts the exception to an ApiError, given the tag and the operation name.
            Result.failure(e.apiErrorForResponseException(TAG, "create"))
        } catch (e: HttpRequestTimeoutException) {
            // Checked ahead of the broader IOException branch, so a request timeout becomes
            // ApiError.Timeout rather than a network_error.
            SeldaroLogger.e(TAG, "create timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "create I/O error: ${e.message}", e)
            // Other I/O failures become ApiError.Network, with a fallback message when the
            // exception carries none.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Catch-all for anything else, including a failure while encoding the request body.
            // createAsync therefore reports every non-cancellation failure as a Result instead of
            // throwing.
            SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
    }

    /**
     * Mirrors createAsync for the UPDATE action, with the same order of status, blank-body, decode
     * and exception checks.
     */
    suspend fun updateAsync(request: UpdateCustomerGroupRequest): Result<CustomerGroup> {
        val key = IdempotencyKey.fresh()
        return try {
            val response = getSeldaroClient().post(url("UPDATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(json.encodeToString(request))
            }
            val result = response.readCappedResponseBody(TAG, "update")
            result.fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        val code = response.status.value
                        SeldaroLogger.e(TAG, "update: HTTP error ($code)")
                        return Result.failure(apiErrorForErrorBody(code, body))
                    }
                    if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "update: blank response body")
                        return Result.failure(
                            ApiError.Server(
                                "empty_response",
                                "Server returned empty response",
                                response.status.value
                            )
                        )
                    }
                    try {
                        val item = json.decodeFromString<CustomerGroup>(body)
                        SeldaroLogger.d(TAG, "update: success")
                        Result.success(item)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(
                            TAG,
                            "update: 2xx body failed to decode: ${e.message}",
                            e
                        )
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                response.status.value
                            )
                        )
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(TAG, "update"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "update timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "update I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
    }

    /**
     * Mirrors createAsync for the DELETE action. The request is assembled from id and businessId
     * inside the try, so a failure there is also returned as a Result.
     */
    suspend fun deleteAsync(id: String, businessId: String): Result<CustomerGroup> {
        val key = IdempotencyKey.fresh()
        return try {
            val request = DeleteCustomerGroupRequest(id, businessId)
            val response = getSeldaroClient().post(url("DELETE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(json.encodeToString(request))
            }
            val result = response.readCappedResponseBody(TAG, "delete")
            result.fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        val code = response.status.value
                        SeldaroLogger.e(TAG, "delete: HTTP error ($code)")
                        return Result.failure(apiErrorForErrorBody(code, body))
                    }
                    if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "delete: blank response body")
                        return Result.failure(
                            ApiError.Server(
                                "empty_response",
                                "Server returned empty response",
                                response.status.value
                            )
                        )
                    }
                    try {
                        val item = json.decodeFromString<CustomerGroup>(body)
                        SeldaroLogger.d(TAG, "delete: success")
                        Result.success(item)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(
                            TAG,
                            "delete: 2xx body failed to decode: ${e.message}",
                            e
                        )
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                response.status.value
                            )
                        )
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(TAG, "delete"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "delete timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "delete I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
    }

    /**
     * Mirrors createAsync for the RETRIEVE action, except that a 2xx body has to decode as a JSON
     * array of groups.
     */
    suspend fun retrieveAsync(request: RetrieveCustomerGroupRequest): Result<List<CustomerGroup>> {
        val key = IdempotencyKey.fresh()
        return try {
            val response = getSeldaroClient().post(url("RETRIEVE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(json.encodeToString(request))
            }
            val result = response.readCappedResponseBody(TAG, "retrieve")
            result.fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        val code = response.status.value
                        SeldaroLogger.e(TAG, "retrieve: HTTP error ($code)")
                        return Result.failure(apiErrorForErrorBody(code, body))
                    }
                    if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "retrieve: blank response body")
                        return Result.failure(
                            ApiError.Server(
                                "empty_response",
                                "Server returned empty response",
                                response.status.value
                            )
                        )
                    }
                    try {
                        // The list type is non-nullable: [] gives a successful empty result, while
                        // a JSON null body gives a decode_error.
                        val item = json.decodeFromString<List<CustomerGroup>>(body)
                        SeldaroLogger.d(TAG, "retrieve: success")
                        Result.success(item)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(
                            TAG,
                            "retrieve: 2xx body failed to decode: ${e.message}",
                            e
                        )
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                response.status.value
                            )
                        )
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(TAG, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "retrieve timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "retrieve I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
    }

    /**
     * TAG labels the log lines of both call styles and matches the name given to the scope's
     * exception handler.
     */
    companion object {
        private const val TAG = "CustomerGroupNetwork"
        /**
         * Resolves the instance from SeldaroKoin. Whether repeated calls share one instance, and
         * so one scope, depends on how the module registers it.
         */
        fun shared(): CustomerGroupNetwork = SeldaroKoin.get()
    }

}
