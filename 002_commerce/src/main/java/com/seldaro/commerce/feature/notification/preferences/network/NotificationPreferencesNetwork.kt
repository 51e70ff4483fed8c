/*
 * Sends notification preference and channel requests to the REST backend through seldaroClient,
 * and turns each reply into either a callback value or a Result. Each operation comes in two
 * forms. A callback method launches on the class's own supervisor scope and reports every failure
 * as null. A suspend Async method returns Result.failure carrying an ApiError. Both forms build
 * the URL with apiUrl from an action name and send JSON, and all but getPreferences and
 * retrievePreferences attach a freshly generated Idempotency-Key header. CancellationException is
 * rethrown in every method rather than reported as a result.
 */
package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.preferences.model.NotificationPreferences
import com.seldaro.core.feature.notification.preferences.network.CreateNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.CreateNotificationPreferencesRequest
import com.seldaro.core.feature.notification.preferences.network.DeleteNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.NotificationChannelListResponse
import com.seldaro.core.feature.notification.preferences.network.NotificationChannelResponse
import com.seldaro.core.feature.notification.preferences.network.NotificationPreferencesResponse
import com.seldaro.core.feature.notification.preferences.network.RetrieveNotificationChannelsRequest
import com.seldaro.core.feature.notification.preferences.network.RetrieveNotificationPreferencesRequest
import com.seldaro.core.feature.notification.preferences.network.UpdateNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.UpdateNotificationPreferencesRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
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
 * Network access for the user's notification preferences.
 */
class NotificationPreferencesNetwork : INotificationPreferencesNetwork {

    /**
     * Shared Json instance from AppJson; every response decode in this class goes through it, so
     * its configuration governs all of them.
     */
    val json: Json = AppJson.json

    /**
     * Scope used only by the callback methods. SupervisorJob keeps one failed request from
     * cancelling the others launched here. Work runs on Dispatchers.Default, so callbacks are
     * invoked on a background thread, not the caller's. Exceptions rethrown after a result was
     * delivered end up in the logging exception handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler(TAG)
    )

    companion object {
        private const val TAG = "NotificationPreferencesNetwork"
        // Action name used only by updatePreferencesAsync; updatePreferences passes the same text
        // as a literal.
        private const val UPDATE_PREFERENCES = "UPDATE_PREFERENCES"

        // Resolves the instance from the global Koin container; Koin must already be started with
        // this class registered, otherwise get throws.
        fun shared(): NotificationPreferencesNetwork =
            KoinPlatform.getKoin().get<NotificationPreferencesNetwork>()
    }

    /**
     * Every endpoint in this class is built here from the common preferences path plus an action
     * name. The action string alone tells endpoints apart, e.g. CREATE_CHANNEL for both
     * createChannel and createChannelAsync.
     */
    internal fun apiUrl(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/notification/preferences/", action)

    /**
     * Fetches the stored preferences with a plain GET and no Idempotency-Key. It reports the
     * mapped model or null through callback. Unlike the other methods it decodes into
     * NotificationPreferencesDto and converts that to NotificationPreferences.
     */
    fun getPreferences(callback: (NotificationPreferences?) -> Unit) {
        scope.launch {
            // Set only right before the success callback. If callback itself throws, the catch
            // rethrows to the scope's handler instead of calling callback a second time with null.
            var delivered = false
            try {
                val response = seldaroClient.get(apiUrl("GET_PREFERENCES"))
                // Checked before the generic status test, so a 404 is the one HTTP failure that
                // yields null without an error log.
                if (response.status == HttpStatusCode.NotFound) {
                    callback(null)
                    return@launch
                }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "getPreferences: HTTP ${response.status.value}", null)
                    callback(null)
                    return@launch
                }
                // Read only after the status checks pass, so error bodies are never read here.
                val body = response.bodyAsText()
                // A 2xx with a blank body is treated as no preferences rather than as a decode
                // failure.
                if (body.isBlank()) {
                    callback(null)
                } else {
                    // A malformed body throws into the catch below, which logs and reports null
                    // because delivered is still false.
                    val preferences = json.decodeFromString<NotificationPreferencesDto>(body).toNotificationPreferences()
                    delivered = true
                    callback(preferences)
                }
            } catch (throwable: Throwable) {
                // Cancellation is never converted into a null callback; the coroutine ends as
                // cancelled and the caller hears nothing.
                if (throwable is CancellationException || delivered) throw throwable
                SeldaroLogger.e(TAG, "getPreferences failed: ${throwable.message}", throwable)
                // Any other failure before delivery, such as an I/O or decode error, is logged
                // with its throwable and then reported as null.
                callback(null)
            }
        }
    }

    /**
     * Posts a create request to CREATE_PREFERENCES and reports the decoded response or null. The
     * blank-body test runs before the status test, so a non-2xx reply with an empty body is logged
     * as a null response rather than as an HTTP error.
     */
    override fun createPreferences(
        request: CreateNotificationPreferencesRequest,
        onResult: (NotificationPreferencesResponse?) -> Unit
    ) {
        scope.launch {
            var delivered = false
            try {
                // A new key per call: two calls with identical requests still carry different
                // keys.
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(apiUrl("CREATE_PREFERENCES")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                // The whole body is read before the status is examined, including for error
                // replies.
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "createPreferences: null response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "createPreferences: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "createPreferences: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // Decoded as a nullable type, so a body consisting of the JSON literal null yields
                // onResult(null), which the caller cannot tell apart from a failure.
                val decoded = json.decodeFromString<NotificationPreferencesResponse?>(body)
                // From here on, a throw can only come from onResult or later, and it is rethrown
                // instead of being answered with a second null.
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "createPreferences failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Looks up preferences for userId by posting to the GET_PREFERENCES action, with no
     * Idempotency-Key. Outcome handling matches createPreferences: a blank body, a non-2xx status,
     * a decode error and a literal null body all end in onResult(null).
     */
    override fun retrievePreferences(
        userId: String,
        onResult: (NotificationPreferencesResponse?) -> Unit
    ) {
        scope.launch {
            var delivered = false
            try {
                val url = apiUrl("GET_PREFERENCES")
                val response: HttpResponse = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    // The body is a one-entry map, e.g. {"user_id": "u1"} for userId u1, rather
                    // than a typed request class.
                    setBody(mapOf("user_id" to userId))
                }
                val bodyText = response.bodyAsText()
                if (bodyText.isBlank()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "retrievePreferences: null response")
                    // Calls the callback with null and then leaves the coroutine; onResult's Unit
                    // becomes the lambda's return value.
                    return@launch onResult(null)
                }
                SeldaroLogger.d("NotificationPreferencesNetwork", "retrievePreferences: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "retrievePreferences: HTTP ${response.status.value}")
                    return@launch onResult(null)
                }

                // Same nullable decoding as createPreferences, built from the explicit serializer
                // instead of a reified type.
                val resp = json.decodeFromString(NotificationPreferencesResponse.serializer().nullable, bodyText)
                delivered = true
                onResult(resp)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e("NotificationPreferencesNetwork", "retrievePreferences failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Posts an update to the UPDATE_PREFERENCES action with a fresh Idempotency-Key and reports
     * the decoded response or null. It checks in the same order as createPreferences: blank body,
     * then status, then nullable decode.
     */
    override fun updatePreferences(
        request: UpdateNotificationPreferencesRequest,
        onResult: (NotificationPreferencesResponse?) -> Unit
    ) {
        scope.launch {
            var delivered = false
            try {
                // Generated inside the launched coroutine, so the key exists only once the request
                // actually starts.
                val idempotencyKey = IdempotencyKey.fresh()
                val url = apiUrl("UPDATE_PREFERENCES")
                val response: HttpResponse = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val bodyText = response.bodyAsText()
                if (bodyText.isBlank()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "updatePreferences: null response")
                    return@launch onResult(null)
                }
                SeldaroLogger.d("NotificationPreferencesNetwork", "updatePreferences: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "updatePreferences: HTTP ${response.status.value}")
                    return@launch onResult(null)
                }

                val resp = json.decodeFromString(NotificationPreferencesResponse.serializer().nullable, bodyText)
                delivered = true
                onResult(resp)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e("NotificationPreferencesNetwork", "updatePreferences failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Creates a notification channel and reports NotificationChannelResponse or null. The flow
     * mirrors updatePreferences, including the delivered guard and the nullable decode.
     */
    override fun createChannel(
        request: CreateNotificationChannelRequest,
        onResult: (NotificationChannelResponse?) -> Unit,
    ) {
        scope.launch {
            var delivered = false
            try {
                val key = IdempotencyKey.fresh()
                val response = seldaroClient.post(apiUrl("CREATE_CHANNEL")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "createChannel: null response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("NotificationPreferencesNetwork", "createChannel: success")
                // Compact form of the same status check: log the status code, report null, stop
                // the coroutine.
                if (!response.status.isSuccess()) { SeldaroLogger.e("NotificationPreferencesNetwork", "createChannel: HTTP ${response.status.value}"); onResult(null); return@launch }
                val result = json.decodeFromString(
                    NotificationChannelResponse.serializer().nullable,
                    body,
                )
                delivered = true
                onResult(result)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e("NotificationPreferencesNetwork", "createChannel failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Updates a channel with a fresh Idempotency-Key. A blank body, non-2xx status, decode error
     * or transport failure before delivery all reach onResult as null.
     */
    override fun updateChannel(
        request: UpdateNotificationChannelRequest,
        onResult: (NotificationChannelResponse?) -> Unit,
    ) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(apiUrl("UPDATE_CHANNEL")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "updateChannel: null response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("NotificationPreferencesNetwork", "updateChannel: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "updateChannel: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // The reified nullable type gives the same result as serializer().nullable: a
                // literal null body yields onResult(null).
                val decoded = json.decodeFromString<NotificationChannelResponse?>(body)
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e("NotificationPreferencesNetwork", "updateChannel failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Launches fetchChannels on the shared scope, so the caller returns immediately and the result
     * arrives later on a background thread.
     */
    override fun retrieveChannels(
        businessId: String,
        type: String,
        onResult: (NotificationChannelListResponse?) -> Unit,
    ) {
        scope.launch { fetchChannels(businessId, type, onResult) }
    }

    /** Posts the channel lookup and hands the decoded list, or null on any failure, to onResult. */
    private suspend fun fetchChannels(
        businessId: String,
        type: String,
        onResult: (NotificationChannelListResponse?) -> Unit,
    ) {
        // Same delivery guard as in the launched methods. Here return leaves fetchChannels, which
        // also ends the coroutine launched by retrieveChannels.
        var delivered = false
        try {
            val response = seldaroClient.post(apiUrl("RETRIEVE_CHANNELS")) {
                contentType(ContentType.Application.Json)
                // Even this lookup carries a fresh Idempotency-Key, generated inline for each
                // call.
                header("Idempotency-Key", IdempotencyKey.fresh())
                // businessId and type are wrapped in the typed request class rather than sent as
                // separate fields.
                setBody(RetrieveNotificationChannelsRequest(businessId = businessId, type = type))
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "retrieveChannels: null response")
                onResult(null)
                return
            }
            // Runs after the blank test, so an empty error reply is logged as a null response
            // instead of by status code.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieveChannels: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = json.decodeFromString(NotificationChannelListResponse.serializer().nullable, body)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            // Cancellation, or a throw from onResult after delivery, escapes to the launching
            // coroutine and the scope's exception handler.
            if (t is CancellationException || delivered) throw t
            SeldaroLogger.e(TAG, "retrieveChannels failed: ${t.message}", t)
            onResult(null)
        }
    }

    // ── Delete Channel ────────────────────────────────────────────

    override fun deleteChannel(
        request: DeleteNotificationChannelRequest,
        onResult: (NotificationChannelResponse?) -> Unit
    ) {
        // Deletes the channel described by request and reports the decoded response or null. It
        // uses the same check order and delivery guard as the other callback methods.
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                // Obtains the client via getSeldaroClient() instead of the seldaroClient property
                // the other methods use.
                val client = getSeldaroClient()

                val response: HttpResponse = client.post(apiUrl("DELETE_CHANNEL")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

                val responseText = response.bodyAsText()

                if (responseText.isBlank()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "deleteChannel: null response")
                    onResult(null)
                    return@launch
                }

                SeldaroLogger.d("NotificationPreferencesNetwork", "deleteChannel: success")

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "deleteChannel: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                // A literal null body decodes to null here too and is delivered as such.
                val result = json.decodeFromString<NotificationChannelResponse?>(responseText)
                delivered = true
                onResult(result)

            } catch (t: Throwable) {
                // Cancellation must propagate; every other failure is reported as a null result
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e("NotificationPreferencesNetwork", "deleteChannel failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    // Creates notification preferences over HTTP and turns the outcome into a Result.
    suspend fun createPreferencesAsync(
        request: CreateNotificationPreferencesRequest,
    ): Result<NotificationPreferencesResponse> {
        // Generated before the try, once per call.
        val idempotencyKey = IdempotencyKey.fresh()
        // The tag and method name feed every log line here and are passed to the body reader and
        // the error-mapping helpers.
        val tag = "NotificationPreferencesNetwork"
        val method = "createPreferences"

        return try {
            val httpResponse = seldaroClient.post(apiUrl("CREATE_PREFERENCES")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured before the body is read, so every ApiError below carries the HTTP status,
            // e.g. 500 for an error reply or 200 for an undecodable success.
            val code = httpResponse.status.value
            val bodyResult = httpResponse.readCappedResponseBody(tag, method)
            // A failed body read is returned unchanged, ahead of the status check. So even a 4xx
            // whose body cannot be read reports the read failure instead of apiErrorForErrorBody.
            bodyResult.exceptionOrNull()?.let { cap -> return Result.failure(cap) }
            // Cannot throw here, because the failure case already returned on the line above.
            val body = bodyResult.getOrThrow()
            // Status is tested before blankness, so a 404 with an empty body goes to
            // apiErrorForErrorBody(404, "") rather than becoming empty_response.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            // Only a 2xx reaches this point; a blank 2xx becomes a Server error coded
            // empty_response with that status.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        code,
                    ),
                )
            }
            // The inner try separates a decode failure of a 2xx body, reported as a Server
            // decode_error, from the transport failures the outer try classifies.
            try {
                // Non-nullable serializer, so a body of null fails decoding here instead of
                // succeeding with null.
                val result = json.decodeFromString(
                    NotificationPreferencesResponse.serializer(),
                    body,
                )
                SeldaroLogger.d(tag, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) {
                // Rethrown so the generic Exception clause below cannot turn cancellation into a
                // decode_error; the outer clause then rethrows it again.
                throw e
            } catch (decodeEx: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${decodeEx.message}", decodeEx)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${decodeEx.message}",
                        code,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Reached when the client throws on a non-2xx instead of returning the response;
            // apiErrorForResponseException builds the ApiError from that exception.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Must stay above the IOException clause for the failure to be reported as
            // ApiError.Timeout.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // Falls back to a fixed message when the exception carries none.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            // I/O failures become a Network error coded network_error, with the exception kept as
            // the cause.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            // Catch-all for any other throwable, with the same network_error code but a different
            // fallback message.
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
      * @param request typed body forwarded to the backend.
      * @return Result.success(model) | Result.failure(throwable)
      * @functional i) Emits a single POST.
      * ii) Adds a fresh [IdempotencyKey] per call as the Idempotency-Key header.
      * iii) Returns Result.failure on any error (transport, 4xx/5xx, or decode failure); cancellation is rethrown.
      */
    suspend fun updatePreferencesAsync(
        request: UpdateNotificationPreferencesRequest,
    ): Result<NotificationPreferencesResponse> {
        // Created outside runCatching, once per call.
        val idempotencyKey = IdempotencyKey.fresh()
        // runCatching catches every throwable, including cancellation; the fold below sorts it,
        // rethrowing CancellationException first. The explicit return statements inside the block
        // leave the whole function, bypassing fold.
        return runCatching {
            val response =
                seldaroClient.request(apiUrl(UPDATE_PREFERENCES)) {
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val httpCode = response.status.value
            // getOrElse returns the read failure straight from the function, skipping the status
            // check and the fold.
            val raw = response.readCappedResponseBody(TAG, "updatePreferences").getOrElse { return Result.failure(it) }
            // Status before blankness: a non-2xx reply is classified by apiErrorForErrorBody even
            // when its body is empty.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "updatePreferences: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, raw))
            }
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "updatePreferences: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode),
                )
            }
            // The value of this try, parsed, becomes the runCatching value that onSuccess wraps.
            // The decode failure path returns from the function directly instead.
            try {
                val parsed = json.decodeFromString<NotificationPreferencesResponse>(raw)
                SeldaroLogger.d(TAG, "updatePreferences: success")
                parsed
            } catch (e: CancellationException) {
                // Rethrown into runCatching, which catches it, and the fold rethrows it once more.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "updatePreferences: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = httpCode),
                )
            }
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { t ->
                // Timeouts are IOExceptions, so they must be matched before the I/O branch.
                when (t) {
                    is CancellationException -> throw t

                    is ResponseException -> {
                        // Classified the same way as in the other Async methods, with
                        // updatePreferences as the method name.
                        Result.failure(apiErrorForResponseException(t, TAG, "updatePreferences"))
                    }

                    is HttpRequestTimeoutException -> {
                        SeldaroLogger.e(TAG, "updatePreferences timed out: ${t.message}", t)
                        // A missing exception message falls back to a fixed text.
                        Result.failure(ApiError.Timeout(message = t.message ?: "Request timed out", cause = t))
                    }

                    is IOException -> {
                        SeldaroLogger.e(TAG, "updatePreferences I/O error: ${t.message}", t)
                        Result.failure(
                            ApiError.Network(code = "network_error", message = t.message ?: "Network I/O error", cause = t),
                        )
                    }

                    else -> {
                        // Any other throwable becomes network_error, with a fallback message when
                        // it has none.
                        SeldaroLogger.e(TAG, "updatePreferences failed: ${t.message}", t)
                        Result.failure(
                            ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t),
                        )
                    }
                }
            },
        )
    }

    // Posts the request, reads the capped body, decodes it and maps every failure to a Result.
    suspend fun retrievePreferencesAsync(userId: String): Result<NotificationPreferencesResponse> {
        // Even this lookup sends a fresh Idempotency-Key, created once per call.
        val idempotencyKey =
            IdempotencyKey.fresh()

        try {
            // Builder form: the URL is set inside the block. This posts a typed
            // RetrieveNotificationPreferencesRequest to RETRIEVE_PREFERENCES, whereas
            // retrievePreferences posts a map to GET_PREFERENCES.
            val response = seldaroClient.post {
                url(apiUrl("RETRIEVE_PREFERENCES"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(RetrieveNotificationPreferencesRequest(userId = userId))
            }

            // Kept before the body read so each error result can carry the status.
            val statusCode = response.status.value
            // A failed read is returned as-is, before the status is examined.
            val responseBody = response.readCappedResponseBody(TAG, "retrievePreferences").getOrElse {
                return Result.failure(it)
            }

            // Non-2xx replies are classified from the status and whatever body was read, which may
            // be blank.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrievePreferences: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, responseBody))
            }

            // A 2xx response with a blank body is reported as an explicit Server ApiError
            // instead of a decode failure.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "retrievePreferences: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = statusCode,
                    )
                )
            }

            return try {
                // Non-nullable decode: a body of null is reported as decode_error rather than as a
                // success.
                val result = json.decodeFromString<NotificationPreferencesResponse>(responseBody)
                SeldaroLogger.d(TAG, "retrievePreferences: success")
                Result.success(result)
            } catch (ce: java.util.concurrent.CancellationException) {
                // Keeps cancellation out of the generic Exception branch below.
                throw ce
            } catch (e: Exception) {
                // A 2xx with an undecodable body (HTML error page, truncated JSON, etc.).
                SeldaroLogger.e(TAG, "retrievePreferences: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = statusCode,
                    )
                )
            }
        } catch (ce: java.util.concurrent.CancellationException) {
            // Same type the inner clause rethrows, written fully qualified here.
            throw ce
        } catch (e: ResponseException) {
            // Ktor may throw on a non-2xx response; classify the error from that response
            // instead of reporting a generic network error.
            return Result.failure(
                apiErrorForResponseException(e, TAG, "retrievePreferences")
            )
        } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
            // Timeouts get their own ApiError.Timeout; this clause sits ahead of the I/O clause.
            SeldaroLogger.e(TAG, "retrievePreferences timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(cause = e, message = e.message ?: "Request timed out")
            )
        } catch (e: java.io.IOException) {
            // Other I/O failures map to ApiError.Network coded network_error.
            SeldaroLogger.e(TAG, "retrievePreferences I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error")
            )
        } catch (t: Throwable) {
            // Last resort for anything not matched above, also reported as network_error.
            SeldaroLogger.e(TAG, "retrievePreferences failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network(code = "network_error", cause = t, message = t.message ?: "Network request failed")
            )
        }
    }

    // ── Channels ─────────────────────────────────────────────────────────────

    suspend fun createChannelAsync(request: CreateNotificationChannelRequest): Result<NotificationChannelResponse> {
        // Fresh key per call; the tag and method name stay fixed for logs and the error helpers.
        val key = IdempotencyKey.fresh()
        val tag = "NotificationPreferencesNetwork"
        val method = "createChannel"
        // runCatching here produces a Result of a Result. The block returns an inner Result
        // through return@runCatching, while thrown exceptions land in the outer layer, which
        // getOrElse classifies.
        return runCatching {
            val response = seldaroClient.post(apiUrl("CREATE_CHANNEL")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            // Read before the body, so every error result carries it.
            val statusCode = response.status.value
            // fold is inline, so return@runCatching inside its lambdas ends the runCatching block
            // with that inner Result. A failed body read is passed through unchanged by onFailure.
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    if (response.status.isSuccess()) {
                        // A blank 2xx body becomes a Server error coded empty_response.
                        if (body.isBlank()) {
                            SeldaroLogger.e(tag, "$method: blank response body")
                            return@runCatching Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", statusCode)
                            )
                        }
                        // A decode error of a 2xx body becomes a Server decode_error. Cancellation
                        // is rethrown, caught by runCatching, and rethrown again in getOrElse.
                        return@runCatching try {
                            val decoded = json.decodeFromString(NotificationChannelResponse.serializer(), body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                            )
                        }
                    }
                    SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                    return@runCatching Result.failure(apiErrorForErrorBody(statusCode, body))
                },
                onFailure = { return@runCatching Result.failure(it) },
            )
        }.getOrElse { throwable ->
            when {
                // Cancellation that runCatching caught is rethrown, so the coroutine still ends as
                // cancelled.
                throwable is CancellationException -> throw throwable
                throwable is ResponseException -> {
                    // Builds the ApiError from the exception raised for a non-2xx reply.
                    val err = apiErrorForResponseException(throwable, tag, method)
                    Result.failure(err)
                }
                // Tested ahead of the IOException branch, for the same reason as in
                // updatePreferencesAsync.
                throwable is HttpRequestTimeoutException -> {
                    SeldaroLogger.e(tag, "$method timed out: ${throwable.message}", throwable)
                    Result.failure(
                        ApiError.Timeout(message = throwable.message ?: "Request timed out", cause = throwable)
                    )
                }
                throwable is IOException -> {
                    // Remaining I/O failures become network_error with the exception as the cause.
                    SeldaroLogger.e(tag, "$method I/O error: ${throwable.message}", throwable)
                    Result.failure(
                        ApiError.Network("network_error", throwable.message ?: "Network I/O error", throwable)
                    )
                }
                else -> {
                    // Everything else is logged and mapped to a generic network_error.
                    SeldaroLogger.e(tag, "$method failed: ${throwable.message}", throwable)
                    Result.failure(
                        ApiError.Network("network_error", throwable.message ?: "Network request failed", throwable)
                    )
                }
            }
        }
    }

    suspend fun updateChannelAsync(
        request: UpdateNotificationChannelRequest,
    ): Result<NotificationChannelResponse> {
        // One key per call, created before the try.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationPreferencesNetwork"
        val method = "updateChannel"
        // Plain try/catch with explicit returns; the classification matches
        // createPreferencesAsync.
        try {
            val response: HttpResponse = seldaroClient.post(apiUrl("UPDATE_CHANNEL")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured first, so the error results below carry the status.
            val httpCode = response.status.value
            // Body read is size-capped; a failed read is passed through as-is.
            val body = readCappedResponseBody(response, tag, method).getOrElse {
                return Result.failure(it)
            }
            // A non-2xx reply is classified from its code and body, even when the body is blank.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // Only a blank 2xx reaches this point and becomes empty_response.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode),
                )
            }
            return try {
                // Non-nullable serializer: a body of null ends in decode_error.
                val decoded = json.decodeFromString(NotificationChannelResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Keeps cancellation from being reported as a decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        httpCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Classified from the exception raised on a non-2xx reply.
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Reported as ApiError.Timeout, ahead of the broader IOException clause.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (t: Throwable) {
            // Any other throwable is logged and becomes a generic network_error.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t),
            )
        }
    }

    suspend fun retrieveChannelsAsync(
        businessId: String,
        type: String,
    ): Result<NotificationChannelListResponse> {
        // Fresh key per call; logs here use the companion TAG together with this method name.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "retrieveChannels"
        // try is an expression: on the normal path its value is the if/else-if chain below, and
        // each catch supplies a failure value.
        return try {
            val response: HttpResponse = seldaroClient.post(apiUrl("RETRIEVE_CHANNELS")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(
                    RetrieveNotificationChannelsRequest(
                        businessId = businessId,
                        type = type,
                    ),
                )
            }
            val httpCode = response.status.value
            // A failed read leaves the function directly, before the status branch.
            val body = readCappedResponseBody(response, TAG, method).getOrElse { return Result.failure(it) }
            // Checked in this order: non-2xx, then blank 2xx, then decode. Exactly one branch
            // supplies the try's value.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode),
                )
            } else {
                try {
                    // Non-nullable decode into the list response; a body of null is a
                    // decode_error.
                    val decoded = json.decodeFromString<NotificationChannelListResponse>(body)
                    SeldaroLogger.d(TAG, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Rethrown so the outer cancellation clause sees it.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            httpCode,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Same ResponseException mapping as the other Async methods.
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            // Timeout handling placed ahead of the IOException clause.
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (t: Throwable) {
            // Fallback for any remaining throwable, reported as network_error.
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t),
            )
        }
    }

    // Deletes a notification channel on the server and maps every outcome to a Result.
    suspend fun deleteChannelAsync(
        request: DeleteNotificationChannelRequest,
    ): Result<NotificationChannelResponse> {
        // Fresh key per call; the tag and method name feed logs and the error helpers.
        val key = IdempotencyKey.fresh()
        val tag = "NotificationPreferencesNetwork"
        val method = "deleteChannel"
        try {
            // Uses the seldaroClient property, unlike deleteChannel, which calls
            // getSeldaroClient().
            val response = seldaroClient.post(apiUrl("DELETE_CHANNEL")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val httpCode = response.status.value
            // A failed body read is returned unchanged, before the status is examined.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            // A non-2xx reply is classified by apiErrorForErrorBody from its code and body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // Only a blank 2xx body reaches here and becomes empty_response.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            return try {
                // Non-nullable serializer: a body of null is reported as decode_error, not as a
                // null success.
                val decoded = json.decodeFromString(NotificationChannelResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Built from the exception raised for a non-2xx reply instead of a generic network
            // error.
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            // Remaining I/O failures become network_error with the exception kept as the cause.
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
    }
}
