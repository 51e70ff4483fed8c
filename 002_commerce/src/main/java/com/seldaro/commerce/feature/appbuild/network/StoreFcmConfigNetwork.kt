/*
 * Sends save, retrieve and delete requests for a store's FCM configuration as JSON POSTs to one
 * REST base path, with an action name selecting the endpoint. Two API styles sit side by side:
 * callback methods that launch on a private background scope and report null or false on any
 * failure, and suspend methods that return a Result, mostly carrying an ApiError for each failure
 * kind. Every request carries a freshly generated Idempotency-Key header, and every body is
 * encoded and decoded with the shared AppJson instance. shared() fetches the instance registered
 * in the Koin root scope.
 */
package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.appbuild.network.DeleteStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.RetrieveStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.SaveStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.StoreFcmConfigResponse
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

class StoreFcmConfigNetwork : IStoreFcmConfigNetwork {

    companion object {
        private const val TAG = "StoreFcmConfigNetwork"

        /**
         * Resolves the instance from Koin's root scope, so Koin must already be started with a
         * StoreFcmConfigNetwork definition; otherwise Koin's get() throws rather than returning
         * null.
         */
        fun shared(): StoreFcmConfigNetwork {
            val koin = KoinPlatform.getKoin()
            val rootScope = koin.scopeRegistry.rootScope
            return rootScope.get()
        }
    }

    private val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Dispatchers.Default means
     * every onResult callback runs on a background thread, so callers touching UI must switch
     * threads themselves. Exceptions escaping a launch, such as a callback failure rethrown after
     * delivery, go to the handler from SeldaroScope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * Joins the fcm-config base path with an action name through the shared config; the SAVE,
     * RETRIEVE and DELETE actions all share this base path.
     */
    private fun url(action: String) =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/appbuild/fcm-config/", action)

    override fun saveConfig(
        request: SaveStoreFcmConfigRequest,
        onResult: (StoreFcmConfigResponse?) -> Unit,
    ) {
        scope.launch {
            // delivered records that onResult has already received a decoded result, so an
            // exception thrown inside the callback is rethrown by the catch below instead of
            // causing a second onResult(null).
            var delivered = false
            try {
                // A new key is generated on each call, so two calls with an identical request
                // still send different Idempotency-Key values.
                val idempotencyKey = IdempotencyKey.fresh()
                val body = json.encodeToString(SaveStoreFcmConfigRequest.serializer(), request)
                val response = seldaroClient.post(url("SAVE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(body)
                }
                val responseBodyText = response.bodyAsText()

                // Blankness is checked before the status, so a 2xx reply with no content also
                // yields null.
                if (responseBodyText.isBlank()) {
                    SeldaroLogger.e(TAG, "saveConfig: null response or payload")
                    onResult(null)
                    return@launch
                }

                SeldaroLogger.d(TAG, "saveConfig: success")

                // A non-2xx reply with a body yields null without any attempt to decode the error
                // payload.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "saveConfig: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                // The nullable serializer means a body of the JSON literal null decodes to null
                // and is delivered as a normal result; malformed JSON throws and is caught below,
                // giving onResult(null) because delivered is still false.
                val responseBody = json.decodeFromString(StoreFcmConfigResponse.serializer().nullable, responseBodyText)
                delivered = true
                onResult(responseBody)
            } catch (c: CancellationException) {
                throw c
            } catch (t: Throwable) {
                if (delivered) throw t
                SeldaroLogger.e(TAG, "saveConfig failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    override fun retrieveConfig(
        request: RetrieveStoreFcmConfigRequest,
        onResult: (StoreFcmConfigResponse?) -> Unit,
    ) {
        // Same sequence as saveConfig against the RETRIEVE action: encode, post, reject blank
        // bodies, reject non-2xx statuses, then decode nullably, so a caller cannot tell a failure
        // from a server reply of null.
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val body = json.encodeToString(RetrieveStoreFcmConfigRequest.serializer(), request)
                val response = seldaroClient.post(url("RETRIEVE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(body)
                }
                val responseBodyText = response.bodyAsText()

                if (responseBodyText.isBlank()) {
                    SeldaroLogger.e(TAG, "retrieveConfig: null response or payload")
                    onResult(null)
                    return@launch
                }

                SeldaroLogger.d(TAG, "retrieveConfig: success")

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "retrieveConfig: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                val responseBody = json.decodeFromString(StoreFcmConfigResponse.serializer().nullable, responseBodyText)
                delivered = true
                onResult(responseBody)
            } catch (c: CancellationException) {
                throw c
            } catch (t: Throwable) {
                if (delivered) throw t
                SeldaroLogger.e(TAG, "retrieveConfig failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    override fun deleteConfig(
        request: DeleteStoreFcmConfigRequest,
        onResult: (Boolean) -> Unit,
    ) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val body = json.encodeToString(DeleteStoreFcmConfigRequest.serializer(), request)
                val response = seldaroClient.post(url("DELETE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(body)
                }
                val responseBodyText = response.bodyAsText()

                // A blank body reports false with no log entry, whatever the status code.
                if (responseBodyText.isBlank()) {
                    onResult(false)
                    return@launch
                }

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "deleteConfig: HTTP ${response.status.value}")
                    // error() throws IllegalStateException, which the catch below turns into a
                    // logged onResult(false); for example a 404 with an error body ends as false,
                    // the same as a reply whose status is not SUCCESS.
                    error("Server returned ${response.status.value}")
                }

                // Unlike save and retrieve, the body is decoded as non-null, so a literal null
                // body throws and reports false.
                val parsed = json.decodeFromString<StoreFcmConfigResponse>(responseBodyText)
                delivered = true
                // Only an exact, case-sensitive status of SUCCESS counts; any other value, such as
                // success or FAILED, reports false.
                onResult(parsed.status == "SUCCESS")
            } catch (c: CancellationException) {
                throw c
            } catch (t: Throwable) {
                if (delivered) throw t
                SeldaroLogger.e(TAG, "deleteConfig failed", t)
                onResult(false)
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // One-shot async API — Result-typed, Ktor, cancellation-aware.
    // ─────────────────────────────────────────────────────────────────────

    /**
     * One-shot async save. Suspends until the server responds, then returns
     * [Result]. Cancels cleanly with the surrounding coroutine.
     */
    suspend fun saveConfigAsync(request: SaveStoreFcmConfigRequest): Result<StoreFcmConfigResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val body = json.encodeToString(SaveStoreFcmConfigRequest.serializer(), request)
            val response = seldaroClient.post(url("SAVE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val httpCode = response.status.value
            // readCappedResponseBody returns a Result; a read failure leaves the whole function
            // through a non-local return from getOrElse, passing that failure on unchanged and
            // bypassing the catch mapping below.
            val responseBodyText = readCappedResponseBody(response, TAG, "saveConfig")
                .getOrElse { readFailure -> return Result.failure(readFailure) }

            when {
                // Status is checked before blankness, so a 500 with an empty body goes to
                // apiErrorForErrorBody rather than empty_response; empty_response is reached only
                // by 2xx replies.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(TAG, "saveConfig: HTTP error ($httpCode)")
                    Result.failure(apiErrorForErrorBody(httpCode, responseBodyText))
                }
                responseBodyText.isBlank() -> {
                    SeldaroLogger.e(TAG, "saveConfig: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
                }
                else -> try {
                    // Decoding has its own try so a malformed 2xx body becomes ApiError.Server
                    // decode_error carrying the HTTP code, instead of falling through to the
                    // generic network_error below.
                    val responseBody = json.decodeFromString<StoreFcmConfigResponse>(responseBodyText)
                    SeldaroLogger.d(TAG, "saveConfig: success")
                    Result.success(responseBody)
                } catch (c: CancellationException) {
                    throw c
                } catch (t: Exception) {
                    SeldaroLogger.e(TAG, "saveConfig: 2xx body failed to decode: ${t.message}", t)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${t.message}", httpCode))
                }
            }
        } catch (c: CancellationException) {
            throw c
        } catch (t: ResponseException) {
            // ResponseException, which Ktor throws when response validation rejects a status, is
            // converted by apiErrorForResponseException.
            Result.failure(apiErrorForResponseException(t, TAG, "saveConfig"))
        } catch (t: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "saveConfig timed out: ${t.message}", t)
            Result.failure(ApiError.Timeout(message = t.message ?: "Request timed out", cause = t))
        } catch (t: IOException) {
            SeldaroLogger.e(TAG, "saveConfig I/O error: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network I/O error", t))
        } catch (t: Throwable) {
            // Any other throwable, including a failure to encode the request, ends as
            // ApiError.Network with code network_error.
            SeldaroLogger.e(TAG, "saveConfig failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same pipeline and error mapping as saveConfigAsync against the RETRIEVE action; a
     * Result.success always holds a decoded, non-null response.
     */
    suspend fun retrieveConfigAsync(request: RetrieveStoreFcmConfigRequest): Result<StoreFcmConfigResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val body = json.encodeToString(RetrieveStoreFcmConfigRequest.serializer(), request)
            val response = seldaroClient.post(url("RETRIEVE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val httpCode = response.status.value
            val responseBodyText = readCappedResponseBody(response, TAG, "retrieveConfig")
                .getOrElse { readFailure -> return Result.failure(readFailure) }

            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(TAG, "retrieveConfig: HTTP error ($httpCode)")
                    Result.failure(apiErrorForErrorBody(httpCode, responseBodyText))
                }
                responseBodyText.isBlank() -> {
                    SeldaroLogger.e(TAG, "retrieveConfig: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
                }
                else -> try {
                    val responseBody = json.decodeFromString<StoreFcmConfigResponse>(responseBodyText)
                    SeldaroLogger.d(TAG, "retrieveConfig: success")
                    Result.success(responseBody)
                } catch (c: CancellationException) {
                    throw c
                } catch (t: Exception) {
                    SeldaroLogger.e(TAG, "retrieveConfig: 2xx body failed to decode: ${t.message}", t)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${t.message}", httpCode))
                }
            }
        } catch (c: CancellationException) {
            throw c
        } catch (t: ResponseException) {
            Result.failure(apiErrorForResponseException(t, TAG, "retrieveConfig"))
        } catch (t: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "retrieveConfig timed out: ${t.message}", t)
            Result.failure(ApiError.Timeout(message = t.message ?: "Request timed out", cause = t))
        } catch (t: IOException) {
            SeldaroLogger.e(TAG, "retrieveConfig I/O error: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network I/O error", t))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "retrieveConfig failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Unlike the other async methods, this reads the full body with bodyAsText rather than
     * readCappedResponseBody, folds a non-2xx status and a blank body into one delete_failed
     * error, and passes any thrown exception to Result.failure as it is rather than as an
     * ApiError.
     */
    suspend fun deleteConfigAsync(request: DeleteStoreFcmConfigRequest): Result<Boolean> = try {
        val idempotencyKey = IdempotencyKey.fresh()
        val body = json.encodeToString(DeleteStoreFcmConfigRequest.serializer(), request)
        val response = seldaroClient.post(url("DELETE")) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(body)
        }
        val responseBodyText = response.bodyAsText()
        if (response.status.isSuccess() && responseBodyText.isNotBlank()) {
            // A malformed 2xx body throws here and leaves through the outer catch as the raw
            // serialization exception.
            val parsed = json.decodeFromString<StoreFcmConfigResponse>(responseBodyText)
            // Success means the call completed, not that the delete happened: a 2xx reply whose
            // status is anything but SUCCESS gives Result.success(false).
            Result.success(parsed.status == "SUCCESS")
        } else {
            SeldaroLogger.e(TAG, "deleteConfig: HTTP ${response.status.value}")
            Result.failure(
                ApiError.Server(
                    code = "delete_failed",
                    message = "Delete FCM config failed (HTTP ${response.status.value})",
                    status = response.status.value,
                )
            )
        }
    } catch (c: CancellationException) {
        throw c
    } catch (t: Throwable) {
        SeldaroLogger.e(TAG, "deleteConfig failed: ${t.message}", t)
        // Callers of this method can therefore receive failures that are not ApiError, for example
        // an IOException or a serialization exception.
        Result.failure(t)
    }
}
