/*
 * Talks to the shipping configuration REST API, offering create, update, delete and retrieve in
 * two styles. The callback methods launch on the class's own coroutine scope and report any
 * failure as a null ShippingConfig. The suspend Async methods run in the caller's coroutine and
 * return a Result whose failures carry ApiError values. In both styles, every request is a JSON
 * POST to url(action) with an Idempotency-Key header from IdempotencyKey.fresh(), and every reply
 * is decoded with the shared AppJson instance. Callers usually reach the instance through
 * shared(), which resolves it from Koin.
 */
package com.seldaro.commerce.feature.shipping.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.shipping.model.ShippingConfig
import com.seldaro.core.feature.shipping.network.CreateShippingConfigRequest
import com.seldaro.core.feature.shipping.network.RetrieveShippingConfigRequest
import com.seldaro.core.feature.shipping.network.UpdateShippingConfigRequest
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException

class ShippingConfigNetwork : IShippingConfigNetwork {
    /**
     * One Json configuration serves all eight request methods, so request encoding and response
     * decoding follow the same rules everywhere.
     */
    private val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and the other calls still
     * running in it. The handler logs whatever escapes a callback method, such as an exception
     * rethrown after onResult was already called. Work runs on Dispatchers.Default, so onResult is
     * invoked off the main thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("ShippingConfigNetwork")
    )
    private val TAG = "ShippingConfigNetwork"

    companion object {
        /**
         * Looks the instance up in the global Koin container, so Koin must be started with a
         * ShippingConfigNetwork definition before the first call, or Koin's get throws.
         */
        fun shared(): ShippingConfigNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * All actions share the "/api/shipping/config/" base and differ only by the action name, such
     * as "CREATE" or "DELETE"; how the two are joined, and against which host, is up to
     * SeldaroConfig.
     */
    private fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/shipping/config/", action)

    /**
     * Returns at once and delivers its outcome later through onResult from the scope. If the
     * coroutine is cancelled before an outcome is reached, onResult is not called at all.
     */
    override fun create(request: CreateShippingConfigRequest, onResult: (ShippingConfig?) -> Unit) {
        scope.launch {
            // Set just before the successful onResult call, so the catch block can tell an
            // exception thrown by the caller's own callback from a request failure.
            var delivered = false
            try {
    // The key is generated inside the launched coroutine, once per create call, and sent as the
    // Idempotency-Key header.
    val idempotencyKey = IdempotencyKey.fresh()
                val httpResponse = seldaroClient.post(url("CREATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(CreateShippingConfigRequest.serializer(), request))
                }
                val body = httpResponse.bodyAsText()
                // A blank body ends the call with null before the status is looked at, so an empty
                // error reply and an empty 2xx reply look the same to the caller.
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "create: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "create: success")
                // A non-blank, non-2xx body is never parsed; the caller only gets null, and the
                // status code goes only to the log.
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "create: HTTP ${httpResponse.status.value}")
                    onResult(null)
                    return@launch
                }
                // The nullable serializer lets a literal JSON null body decode to null instead of
                // throwing, so onResult(null) can also mean the server answered null. A malformed
                // body throws here and, because delivered is still false, is reported as null by
                // the catch block.
                val decoded = json.decodeFromString(ShippingConfig.serializer().nullable, body)
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) {
                // Cancellation is rethrown so the coroutine ends without a result. Anything thrown
                // once delivered is true came from the successful onResult call; it is rethrown to
                // the scope's logging handler rather than followed by a second, null result.
                if (t is kotlinx.coroutines.CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Same flow as create, but against the UPDATE action with an UpdateShippingConfigRequest body.
     */
    override fun update(request: UpdateShippingConfigRequest, onResult: (ShippingConfig?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
    val idempotencyKey = IdempotencyKey.fresh()
                val httpResponse = seldaroClient.post(url("UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(UpdateShippingConfigRequest.serializer(), request))
                }
                val body = httpResponse.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "update: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "update: success")
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "update: HTTP ${httpResponse.status.value}")
                    onResult(null)
                    return@launch
                }
                // As in create, a JSON null decodes to null, and a decode exception falls through
                // to the catch below with delivered still false.
                val decoded = json.decodeFromString(ShippingConfig.serializer().nullable, body)
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) {
                // Only a throw from the successful onResult call is rethrown here; other failures
                // become onResult(null).
                if (t is kotlinx.coroutines.CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Takes the raw ids instead of a request object and wraps them in a
     * DeleteShippingConfigRequest. The reply is still decoded as a ShippingConfig, so a successful
     * delete hands onResult whatever config the server returns.
     */
    override fun delete(id: String, businessId: String, onResult: (ShippingConfig?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val httpResponse = seldaroClient.post(url("DELETE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(
                        json.encodeToString(
                            DeleteShippingConfigRequest.serializer(),
                            DeleteShippingConfigRequest(
                                id = id,
                                businessId = businessId
                            )
                        )
                    )
                }
                val body = httpResponse.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "delete: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "delete: success")
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "delete: HTTP ${httpResponse.status.value}")
                    onResult(null)
                    return@launch
                }
                // A 2xx body of JSON null reaches the caller as null, the same value every failure
                // path uses.
                val decoded = json.decodeFromString(ShippingConfig.serializer().nullable, body)
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) {
                if (t is kotlinx.coroutines.CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * The retrieve criteria travel in the JSON body of a POST rather than in the URL, with a key
     * from IdempotencyKey.fresh() like the other actions.
     */
    override fun retrieve(request: RetrieveShippingConfigRequest, onResult: (ShippingConfig?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
    val idempotencyKey = IdempotencyKey.fresh()
                val httpResponse = seldaroClient.post(url("RETRIEVE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(RetrieveShippingConfigRequest.serializer(), request))
                }
                val body = httpResponse.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "retrieve: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "retrieve: success")
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "retrieve: HTTP ${httpResponse.status.value}")
                    onResult(null)
                    return@launch
                }
                val decoded = json.decodeFromString(ShippingConfig.serializer().nullable, body)
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) {
                // A decode failure on a 2xx reply arrives here and is reported as null, the same
                // as a network error.
                if (t is kotlinx.coroutines.CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Suspending counterpart of create. It returns Result.success only when the reply is 2xx, the
     * body is non-blank and it decodes to a non-null ShippingConfig. Every other outcome is a
     * Result.failure, and cancellation is rethrown.
     */
    suspend fun createAsync(request: CreateShippingConfigRequest): Result<ShippingConfig> {
        // The key is fixed before the try, so every branch of this call works with the same value.
        val idempotencyKey = IdempotencyKey.fresh()
        // These locals hold the tag, method name and Json once, so every branch below and the
        // helper calls log under the same names.
        val __tag = TAG
        val __method = "create"
        val __json = json
        return try {
            val httpResponse = seldaroClient.post(url("CREATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(__json.encodeToString(CreateShippingConfigRequest.serializer(), request))
            }
            // The status code is captured before the body is read, so every later branch can
            // attach it to its error.
            val __code = httpResponse.status.value
            val __bodyResult = readCappedResponseBody(httpResponse, __tag, __method)
            // readCappedResponseBody returns a Result. On failure, the non-local return inside
            // getOrElse leaves createAsync immediately with that failure, skipping the status and
            // decode checks.
            val __bodyString = __bodyResult.getOrElse { return Result.failure(it) }
            when {
                // Status is checked before blankness, the reverse of the callback method, so a
                // non-2xx reply with an empty body still becomes the error from
                // apiErrorForErrorBody rather than empty_response.
                !httpResponse.status.isSuccess() -> {
                    SeldaroLogger.e(__tag, "$__method: HTTP error ($__code)")
                    Result.failure(apiErrorForErrorBody(__code, __bodyString))
                }
                // Only 2xx replies reach this branch; for example, a 204 with no body ends as
                // ApiError.Server with code empty_response and status 204.
                __bodyString.isBlank() -> {
                    SeldaroLogger.e(__tag, "$__method: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", __code))
                }
                else -> try {
                    // The non-null serializer makes a literal JSON null body throw, so it ends as
                    // decode_error rather than a successful null.
                    val decoded = __json.decodeFromString(ShippingConfig.serializer(), __bodyString)
                    SeldaroLogger.d(__tag, "$__method: success")
                    Result.success(decoded)
                } catch (t: CancellationException) {
                    throw t
                } catch (e: Exception) {
                    SeldaroLogger.e(__tag, "$__method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", __code)
                    )
                }
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the broad catches below, so that coroutine cancellation is never
            // reported as a network failure.
            throw e
        } catch (e: ResponseException) {
            // A ResponseException raised by the post call is turned into an ApiError by
            // apiErrorForResponseException, which also gets the tag and method for logging.
            Result.failure(apiErrorForResponseException(e, __tag, __method))
        } catch (e: HttpRequestTimeoutException) {
            // This catch sits ahead of IOException, which Ktor's HttpRequestTimeoutException
            // extends, so a timeout maps to ApiError.Timeout rather than Network.
            SeldaroLogger.e(__tag, "$__method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(__tag, "$__method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Anything else, including a serialization error while encoding the request body, ends
            // as network_error. As a result, only cancellation escapes createAsync as an
            // exception.
            SeldaroLogger.e(__tag, "$__method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Identical to createAsync apart from the UPDATE action and the UpdateShippingConfigRequest
     * body, with the same order of status, blank and decode checks.
     */
    suspend fun updateAsync(request: UpdateShippingConfigRequest): Result<ShippingConfig> {
        val idempotencyKey = IdempotencyKey.fresh()
        val __tag = TAG
        val __method = "update"
        val __json = json
        return try {
            val httpResponse = seldaroClient.post(url("UPDATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(__json.encodeToString(UpdateShippingConfigRequest.serializer(), request))
            }
            val __code = httpResponse.status.value
            val __bodyResult = readCappedResponseBody(httpResponse, __tag, __method)
            // A body-read failure returns from updateAsync right here, ahead of the status branch.
            val __bodyString = __bodyResult.getOrElse { return Result.failure(it) }
            when {
                !httpResponse.status.isSuccess() -> {
                    SeldaroLogger.e(__tag, "$__method: HTTP error ($__code)")
                    Result.failure(apiErrorForErrorBody(__code, __bodyString))
                }
                // A 200 whose body is only whitespace also counts as blank here, since isBlank
                // ignores whitespace, and yields empty_response with code 200.
                __bodyString.isBlank() -> {
                    SeldaroLogger.e(__tag, "$__method: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", __code))
                }
                else -> try {
                    val decoded = __json.decodeFromString(ShippingConfig.serializer(), __bodyString)
                    SeldaroLogger.d(__tag, "$__method: success")
                    Result.success(decoded)
                } catch (t: CancellationException) {
                    throw t
                } catch (e: Exception) {
                    SeldaroLogger.e(__tag, "$__method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", __code)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, __tag, __method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(__tag, "$__method timed out: ${e.message}", e)
            // When the exception has no message, the Timeout error falls back to "Request timed
            // out".
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(__tag, "$__method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(__tag, "$__method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Builds the DeleteShippingConfigRequest from the two ids inside the request builder. On
     * success it returns the ShippingConfig the server sends back, so a delete reply must carry a
     * decodable config to count as success.
     */
    suspend fun deleteAsync(id: String, businessId: String): Result<ShippingConfig> {
        val idempotencyKey = IdempotencyKey.fresh()
        val __tag = TAG
        val __method = "delete"
        val __json = json
        return try {
                val httpResponse = seldaroClient.post(url("DELETE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(
                        __json.encodeToString(
                            DeleteShippingConfigRequest.serializer(),
                            DeleteShippingConfigRequest(
                                id = id,
                                businessId = businessId
                            )
                        )
                    )
                }
                val __code = httpResponse.status.value
                val __bodyResult = readCappedResponseBody(httpResponse, __tag, __method)
                // The non-local return exits deleteAsync itself with the body-read failure, not
                // just the lambda.
                val __bodyString = __bodyResult.getOrElse { return Result.failure(it) }
                when {
                    !httpResponse.status.isSuccess() -> {
                        SeldaroLogger.e(__tag, "$__method: HTTP error ($__code)")
                        Result.failure(apiErrorForErrorBody(__code, __bodyString))
                    }
                    // For a 2xx reply, a delete that returns no body is reported as
                    // empty_response, not as success.
                    __bodyString.isBlank() -> {
                        SeldaroLogger.e(__tag, "$__method: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", __code))
                    }
                    else -> try {
                        val decoded = __json.decodeFromString(ShippingConfig.serializer(), __bodyString)
                        SeldaroLogger.d(__tag, "$__method: success")
                        Result.success(decoded)
                    } catch (t: CancellationException) {
                        throw t
                    } catch (e: Exception) {
                        SeldaroLogger.e(__tag, "$__method: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", __code)
                        )
                    }
                }
            } catch (e: CancellationException) {
            // Cancellation propagates unchanged, while every other throwable below is mapped to a
            // failure Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, __tag, __method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(__tag, "$__method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(__tag, "$__method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Errors thrown while building the delete body also end up here as network_error.
            SeldaroLogger.e(__tag, "$__method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same structure as the other Async methods, against the RETRIEVE action, with the criteria
     * sent as a RetrieveShippingConfigRequest JSON body.
     */
    suspend fun retrieveAsync(request: RetrieveShippingConfigRequest): Result<ShippingConfig> {
        val idempotencyKey = IdempotencyKey.fresh()
        val __tag = TAG
        val __method = "retrieve"
        val __json = json
        return try {
            val httpResponse = seldaroClient.post(url("RETRIEVE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(__json.encodeToString(RetrieveShippingConfigRequest.serializer(), request))
            }
            val __code = httpResponse.status.value
            val __bodyResult = readCappedResponseBody(httpResponse, __tag, __method)
            // Any body-read failure is returned as it is, with no extra logging in this method.
            val __bodyString = __bodyResult.getOrElse { return Result.failure(it) }
            when {
                !httpResponse.status.isSuccess() -> {
                    SeldaroLogger.e(__tag, "$__method: HTTP error ($__code)")
                    // A 404 or 500 with a body ends here, and apiErrorForErrorBody decides the
                    // ApiError from the status code and that body.
                    Result.failure(apiErrorForErrorBody(__code, __bodyString))
                }
                __bodyString.isBlank() -> {
                    SeldaroLogger.e(__tag, "$__method: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", __code))
                }
                else -> try {
                    // A reply whose JSON does not match ShippingConfig throws here and becomes
                    // decode_error carrying the 2xx status code.
                    val decoded = __json.decodeFromString(ShippingConfig.serializer(), __bodyString)
                    SeldaroLogger.d(__tag, "$__method: success")
                    Result.success(decoded)
                } catch (t: CancellationException) {
                    throw t
                } catch (e: Exception) {
                    SeldaroLogger.e(__tag, "$__method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", __code)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, __tag, __method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(__tag, "$__method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(__tag, "$__method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(__tag, "$__method failed: ${t.message}", t)
            // When the throwable has no message, the failure falls back to "Network request
            // failed".
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}
