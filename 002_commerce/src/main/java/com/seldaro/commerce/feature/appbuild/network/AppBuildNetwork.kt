/*
 * Wraps the app-build REST endpoints in two styles: fire-and-forget calls that run on a private
 * supervisor scope and report through a callback, and suspend calls that run in the caller's
 * coroutine and return a Result. Both styles send requests through the shared client and build
 * URLs from a config or release path prefix. Both read the body and check the status before
 * decoding with the shared Json. Build triggers are the only shared mutable state: triggerBuild
 * and triggerBuildAsync both pass through triggerOrJoin, which keeps a mutex-guarded map of
 * in-flight requests. That way, concurrent or closely repeated triggers for the same business and
 * config reuse one network call. Apart from that map, no method depends on another having been
 * called first.
 */
package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.appbuild.network.AppBuildConfigListResponse
import com.seldaro.core.feature.appbuild.network.AppBuildConfigResponse
import com.seldaro.core.feature.appbuild.network.AppReleaseListResponse
import com.seldaro.core.feature.appbuild.network.AppReleaseResponse
import com.seldaro.core.feature.appbuild.network.CancelBuildRequest
import com.seldaro.core.feature.appbuild.network.CreateAppBuildConfigRequest
import com.seldaro.core.feature.appbuild.network.DeleteAppBuildConfigRequest
import com.seldaro.core.feature.appbuild.network.GetReleasesRequest
import com.seldaro.core.feature.appbuild.network.RetrieveAppBuildConfigRequest
import com.seldaro.core.feature.appbuild.network.TriggerBuildRequest
import com.seldaro.core.feature.appbuild.network.UpdateAppBuildConfigRequest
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
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * `IAppBuildNetwork` implementation over the shared `com.seldaro.core.network.rest.seldaroClient`:
 * creates, updates, deletes and lists app build configs, triggers builds and reads releases.
 *
 * The callback calls return at once and report through onResult on a Dispatchers.Default worker
 * (not the caller's thread); transport errors, non-2xx status, blank bodies and decode failures all
 * end in onResult(null), so null does not tell the cause apart. The *Async calls are
 * Result-returning: a POST with a JSON body and a fresh `Idempotency-Key` header (no
 * `X-Request-Id`); every non-2xx / transport / decode failure is mapped to a typed [ApiError].
 * Cancellation is rethrown.
 */
class AppBuildNetwork : IAppBuildNetwork {

    /**
     * shared() takes the instance from the SeldaroKoin container instead of constructing one.
     * Trigger de-duplication only spans callers holding the same instance, because the in-flight
     * map is a per-instance field.
     */
    companion object {
        fun shared(): AppBuildNetwork = SeldaroKoin.get()

        /**
         * Log tag used by triggerOrJoin, the scope's exception handler and several Async methods;
         * the other methods write the same text as a literal.
         */
        private const val TAG = "AppBuildNetwork"

        /**
         * How long a settled trigger stays in the in-flight map; a repeat trigger for the same key
         * inside this window gets the earlier result instead of a new POST. Example: a trigger
         * that finishes at t=2s stays joinable until about t=7s, and a call at t=8s sends a fresh
         * request.
         */
        private const val TRIGGER_DEBOUNCE_MS = 5_000L
    }

    /**
     * One Json instance both encodes every request body and decodes every response, so all methods
     * here follow the same format settings.
     */
    private val json = AppJson.json

    /**
     * Owns the coroutines of the callback methods and of trigger requests. SupervisorJob keeps one
     * failed child from cancelling the rest, and Dispatchers.Default is why callbacks run on a
     * worker thread. The logging handler receives exceptions that escape a launch, such as a
     * callback that throws after delivery. Nothing in this class cancels the scope, so launched
     * work outlives its caller.
     */
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))
    /**
     * Guards every read and write of inflightTriggers; the map is a plain mutable map, and each
     * access in this class happens inside this lock.
     */
    private val inflightTriggersMutex = Mutex()
    /**
     * Maps a trigger key to the Deferred of the request started for it. An entry lives from the
     * first trigger until TRIGGER_DEBOUNCE_MS after that request settles.
     */
    private val inflightTriggers = mutableMapOf<String, Deferred<AppReleaseListResponse?>>()

    /**
     * The key is built from businessId and buildConfigId only; for example, businessId "b1" and
     * buildConfigId "c9" give "b1|c9". Other fields of the request do not affect the key, so a
     * second trigger that differs only there joins the first and receives its result.
     */
    private fun triggerKey(request: TriggerBuildRequest): String = "${request.businessId}|${request.buildConfigId}"

    // Collapses concurrent triggers for the same business and build config into one request.
    private suspend fun triggerOrJoin(request: TriggerBuildRequest): AppReleaseListResponse? {
        val key = triggerKey(request)
        // The lookup and the insert happen under one lock, so two callers racing on the same key
        // cannot both start a request: the first one in creates the Deferred and the second finds
        // it.
        val deferred = inflightTriggersMutex.withLock {
            inflightTriggers[key]?.let {
                SeldaroLogger.d(TAG, "triggerBuild: joining in-flight request for $key")
                // Returns the stored Deferred as is, even one that already finished or failed
                // within the debounce window, so a joiner can get the earlier result or exception
                // immediately.
                return@withLock it
            }
            // Started on the class scope rather than in the caller's coroutine, so cancelling one
            // waiting caller does not cancel the request other callers are joined to. The POST
            // goes out once, with one fresh Idempotency-Key shared by every joiner.
            scope.async {
                val client = seldaroClient
                val response = client.post(releaseUrl("TRIGGER_BUILD")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    setBody(json.encodeToString(TriggerBuildRequest.serializer(), request))
                }
                // The body is read before the status check so a non-2xx reply's text can become an
                // ApiError. That error is thrown, so it surfaces from await() in every joined
                // caller.
                val text = response.bodyAsText()
                if (!response.status.isSuccess()) throw apiErrorForErrorBody(response.status.value, text)
                // A 2xx with a blank body yields null rather than an error; triggerBuild passes
                // that null to its callback, and triggerBuildAsync turns it into a failure.
                text.takeIf { it.isNotBlank() }?.let { json.decodeFromString<AppReleaseListResponse>(it) }
            }.also {
                // Stored while the lock is still held, so no other caller can look up the key
                // between the async start and the insert.
                inflightTriggers[key] = it
                // Cleanup runs as its own launch, so no caller waits out the debounce delay. The
                // finally block removes the entry after success and failure alike. When await()
                // rethrows a failure here, that exception reaches the scope's logging handler
                // after the entry is gone.
                scope.launch {
                    try {
                        it.await()
                    } finally {
                        delay(TRIGGER_DEBOUNCE_MS)
                        // Removal takes the lock again, since other triggers may be reading or
                        // inserting at the same moment.
                        inflightTriggersMutex.withLock { inflightTriggers.remove(key) }
                    }
                }
            }
        }
        // Awaited outside the lock, so a slow request never stops triggers for other keys from
        // starting or joining.
        return deferred.await()
    }

    override fun createConfig(
        request: CreateAppBuildConfigRequest,
        onResult: (AppBuildConfigResponse?) -> Unit
    ) {
        // Posts the new config as a JSON body with a fresh Idempotency-Key and hands the decoded
        // reply to onResult on a Default worker. A blank body gives null whatever the status, and
        // so does a non-2xx reply with text. Decoding uses a nullable serializer, so a literal
        // JSON null body is also delivered as null.
        scope.launch {
            // Set just before onResult receives a decoded value. This lets the catch tell a failed
            // request or decode, which is reported as null, from an exception thrown by the
            // callback itself, which is rethrown and never leads to a second onResult call.
            var delivered = false
            try {
                // A fresh key per call lets the server detect duplicate submissions
                val idempotencyKey = IdempotencyKey.fresh()

                val response = seldaroClient.post(configUrl("CREATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(CreateAppBuildConfigRequest.serializer(), request))
                }
                // Empty and whitespace-only bodies become null here. This check runs before the
                // status check, so an error reply with no text is logged as a null payload rather
                // than by its HTTP status.
                val rawText = response.bodyAsText().takeIf { it.isNotBlank() }
                if (rawText == null) {
                    SeldaroLogger.e("AppBuildNetwork", "createConfig: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("AppBuildNetwork", "createConfig: success")
                if (response.status.isSuccess()) {
                    // A decode exception here leaves delivered false, so the catch reports null
                    // exactly once.
                    val decoded = json.decodeFromString(AppBuildConfigResponse.serializer().nullable, rawText)
                    delivered = true
                    onResult(decoded)
                } else {
                    SeldaroLogger.e("AppBuildNetwork", "createConfig: HTTP ${response.status.value}")
                    onResult(null)
                }

            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine ends normally. Any other exception
                // after delivery came from onResult and goes to the scope's logging handler
                // instead of causing a second onResult call.
                if (e is CancellationException || delivered) throw e
                SeldaroLogger.e("AppBuildNetwork", "createConfig failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    // ── updateConfig ─────────────────────────────────────────────────────────

    override fun updateConfig(
        request: UpdateAppBuildConfigRequest,
        onResult: (AppBuildConfigResponse?) -> Unit,
    ) {
        // Same flow as createConfig, but for the UPDATE action; here the status check is a
        // separate early return placed before decoding.
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val resp = seldaroClient.post(configUrl("UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(UpdateAppBuildConfigRequest.serializer(), request))
                }
                val payload = resp.bodyAsText()
                // A blank body is reported as null ahead of the status check, whatever the status
                // code was.
                if (payload.isNullOrBlank()) {
                    SeldaroLogger.e("AppBuildNetwork", "updateConfig: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("AppBuildNetwork", "updateConfig: success")
                if (!resp.status.isSuccess()) {
                    SeldaroLogger.e("AppBuildNetwork", "updateConfig: HTTP ${resp.status.value}")
                    onResult(null)
                    return@launch
                }
                val decoded = json.decodeFromString(AppBuildConfigResponse.serializer().nullable, payload)
                delivered = true
                onResult(decoded)
            } catch (e: Throwable) {
                if (e is CancellationException || delivered) throw e
                SeldaroLogger.e("AppBuildNetwork", "updateConfig failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    // ── deleteConfig ─────────────────────────────────────────────────────────

    override fun deleteConfig(
        id: String,
        businessId: String,
        onResult: (AppBuildConfigResponse?) -> Unit,
    ) {
        // id and businessId travel as query parameters and no body is set; the reply decodes to
        // the affected config or null.
        scope.launch {
            var delivered = false
            try {
                val resp = seldaroClient.post(configUrl("DELETE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    parameter("id", id)
                    parameter("businessId", businessId)
                }
                val payload = resp.bodyAsText()
                // One combined check: a blank body and a non-2xx status both report null. The log
                // line shows the HTTP status even when it was 2xx and only the body was blank.
                if (payload.isBlank() || !resp.status.isSuccess()) {
                    SeldaroLogger.e("AppBuildNetwork", "deleteConfig: HTTP ${resp.status.value}")
                    onResult(null)
                    return@launch
                }
                val decoded = json.decodeFromString(AppBuildConfigResponse.serializer().nullable, payload)
                delivered = true
                onResult(decoded)
            } catch (e: Throwable) {
                if (e is CancellationException || delivered) throw e
                SeldaroLogger.e("AppBuildNetwork", "deleteConfig failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    // ── retrieveConfigs ──────────────────────────────────────────────────────

    override fun retrieveConfigs(
        businessId: String,
        storeId: String,
        onResult: (AppBuildConfigListResponse?) -> Unit,
    ) {
        // A plain GET with businessId and storeId as query parameters; unlike the writing calls,
        // this read sends no Idempotency-Key header.
        scope.launch {
            var delivered = false
            try {
                val resp = seldaroClient.get(configUrl("LIST")) {
                    parameter("businessId", businessId)
                    parameter("storeId", storeId)
                }
                val payload = resp.bodyAsText()
                if (payload.isBlank() || !resp.status.isSuccess()) {
                    SeldaroLogger.e("AppBuildNetwork", "retrieveConfigs: HTTP ${resp.status.value}")
                    onResult(null)
                    return@launch
                }
                // Decoded with a nullable serializer, so a JSON null body reaches onResult as
                // null, the same value a failure produces.
                val decoded = json.decodeFromString(AppBuildConfigListResponse.serializer().nullable, payload)
                delivered = true
                onResult(decoded)
            } catch (e: Throwable) {
                if (e is CancellationException || delivered) throw e
                SeldaroLogger.e("AppBuildNetwork", "retrieveConfigs failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    // ── triggerBuild ─────────────────────────────────────────────────────────

    override fun triggerBuild(
        request: TriggerBuildRequest,
        onResult: (AppReleaseListResponse?) -> Unit,
    ) {
        // Unlike the other callback methods, the HTTP work and error mapping live in
        // triggerOrJoin, and this wrapper only logs and delivers. A non-2xx reply arrives here as
        // the thrown ApiError and is reported as null.
        scope.launch {
            var delivered = false
            try {
                // Starts a new build or joins one already in flight for the same request.
                val result = triggerOrJoin(request)
                if (result == null) {
                    SeldaroLogger.e("AppBuildNetwork", "triggerBuild: null response or payload")
                } else {
                    SeldaroLogger.d("AppBuildNetwork", "triggerBuild: success")
                }
                // delivered is also set for a null result, so an exception thrown by onResult
                // after null delivery is rethrown rather than causing a second null callback.
                delivered = true
                onResult(result)
            } catch (e: Throwable) {
                if (e is CancellationException || delivered) throw e
                SeldaroLogger.e("AppBuildNetwork", "triggerBuild failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    // ── getReleases ──────────────────────────────────────────────────────────

    override fun getReleases(
        buildConfigId: String,
        businessId: String,
        limit: Int,
        onResult: (AppReleaseListResponse?) -> Unit,
    ) {
        // A GET on the config RELEASES action with buildConfigId, businessId and limit as query
        // parameters. limit is passed on with no range check, so zero or negative values reach the
        // server unchanged.
        scope.launch {
            var delivered = false
            try {
                val resp = seldaroClient.get(configUrl("RELEASES")) {
                    parameter("buildConfigId", buildConfigId)
                    parameter("businessId", businessId)
                    parameter("limit", limit)
                }
                val payload = resp.bodyAsText()
                if (payload.isBlank() || !resp.status.isSuccess()) {
                    SeldaroLogger.e("AppBuildNetwork", "getReleases: HTTP ${resp.status.value}")
                    onResult(null)
                    return@launch
                }
                val decoded = json.decodeFromString(AppReleaseListResponse.serializer().nullable, payload)
                delivered = true
                onResult(decoded)
            } catch (e: Throwable) {
                if (e is CancellationException || delivered) throw e
                SeldaroLogger.e("AppBuildNetwork", "getReleases failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    // ── cancelBuild ──────────────────────────────────────────────────────────

    override fun cancelBuild(
        releaseId: String,
        businessId: String,
        onResult: (AppReleaseResponse?) -> Unit,
    ) {
        // Posts to the config CANCEL action with releaseId and businessId as query parameters, no
        // body and a fresh Idempotency-Key. The reply decodes to a single release, not a list.
        scope.launch {
            var delivered = false
            try {
                val resp = seldaroClient.post(configUrl("CANCEL")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    parameter("releaseId", releaseId)
                    parameter("businessId", businessId)
                }
                val payload = resp.bodyAsText()
                if (payload.isBlank() || !resp.status.isSuccess()) {
                    SeldaroLogger.e("AppBuildNetwork", "cancelBuild: HTTP ${resp.status.value}")
                    onResult(null)
                    return@launch
                }
                val decoded = json.decodeFromString(AppReleaseResponse.serializer().nullable, payload)
                delivered = true
                onResult(decoded)
            } catch (e: Throwable) {
                if (e is CancellationException || delivered) throw e
                SeldaroLogger.e("AppBuildNetwork", "cancelBuild failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

  /**
   * Runs in the caller's coroutine rather than the class scope, so cancellation reaches this call
   * directly and is rethrown. Outcomes are sorted in a fixed order: a failure from the capped body
   * reader, then a non-2xx mapped from the error body, then a blank 2xx as empty_response, then an
   * undecodable 2xx as decode_error, and finally thrown transport errors by type.
   */
  override suspend fun createConfigAsync(
    request: CreateAppBuildConfigRequest,
  ): Result<AppBuildConfigResponse> {
    // Client-generated, unique per attempt.
    val idempotencyKey = IdempotencyKey.fresh()
    // Used as the prefix of this method's log lines and passed to the body reader and the
    // response-exception mapper.
    val opName = "createConfig"
    return try {
      val response = seldaroClient.post(configUrl("CREATE")) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        // Encode explicitly with the shared `AppJson` and send a raw JSON string.
        setBody(json.encodeToString(CreateAppBuildConfigRequest.serializer(), request))
      }
      // Read the size-capped body as text before deserializing.
      val httpCode = response.status.value
      // readCappedResponseBody returns a Result, and a failure is handed back unchanged before the
      // status is examined. A body the reader rejects is therefore reported by the reader's own
      // error, not by apiErrorForErrorBody.
      val bodyResult = response.readCappedResponseBody(
        tag = CONFIG_LOG_TAG,
        fn = opName,
      )
      val bodyError = bodyResult.exceptionOrNull()
      if (bodyError != null) return Result.failure(bodyError)
      val rawBody = bodyResult.getOrThrow()

      // Status is checked before blankness, so a non-2xx reply with no text still maps through
      // apiErrorForErrorBody with its real code. For example, an empty 503 becomes whatever that
      // helper returns for 503, not empty_response.
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(CONFIG_LOG_TAG, "$opName: HTTP error ($httpCode)")
        return Result.failure(apiErrorForErrorBody(httpCode, rawBody))
      }

      // Reached only for a 2xx. For example, a 204, or a 200 whose body is only whitespace,
      // becomes ApiError.Server with code empty_response and status 204 or 200.
      if (rawBody.isBlank()) {
        SeldaroLogger.e(CONFIG_LOG_TAG, "$opName: blank response body")
        return Result.failure(
          ApiError.Server(
            code = "empty_response",
            message = "Server returned empty response",
            status = httpCode,
          ),
        )
      }

      // Decoding has its own try, so a malformed 2xx body is reported as decode_error with the
      // HTTP status instead of falling to the outer catch-all as network_error.
      try {
        val decoded = json.decodeFromString(
          AppBuildConfigResponse.serializer(),
          rawBody,
        )
        SeldaroLogger.d(CONFIG_LOG_TAG, "$opName: success")
        Result.success(decoded)
      } catch (ce: CancellationException) {
        throw ce
      } catch (e: Exception) {
        SeldaroLogger.e(
          CONFIG_LOG_TAG,
          "$opName: 2xx body failed to decode: ${e.message}",
          e,
        )
        Result.failure(
          ApiError.Server(
            code = "decode_error",
            message = "Response could not be decoded: ${e.message}",
            status = httpCode,
          ),
        )
      }
    } catch (ce: CancellationException) {
      throw ce
    } catch (e: ResponseException) {
      // Ktor raises ResponseException when the client validates response status. The shared helper
      // maps it using this tag and operation name, and it is checked ahead of the generic
      // branches.
      Result.failure(apiErrorForResponseException(e, CONFIG_LOG_TAG, opName))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(CONFIG_LOG_TAG, "$opName timed out: ${e.message}", e)
      // The timeout branch comes before the IOException branch, so a request timeout maps to
      // ApiError.Timeout rather than network_error. A missing message falls back to fixed text.
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(CONFIG_LOG_TAG, "$opName I/O error: ${e.message}", e)
      Result.failure(
        ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
      )
    } catch (t: Throwable) {
      // Catch-all for anything else, such as a failure while encoding the request body. It is
      // reported as network_error, with the original throwable kept as cause.
      SeldaroLogger.e(CONFIG_LOG_TAG, "$opName failed: ${t.message}", t)
      Result.failure(
        ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t),
      )
    }
  }

    /**
     * Same outcome mapping as createConfigAsync for the UPDATE action, logged under TAG. Here each
     * branch returns from the function instead of being the try's value.
     */
    override suspend fun updateConfigAsync(
        request: UpdateAppBuildConfigRequest,
    ): Result<AppBuildConfigResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "updateConfig"
        try {
            val response = seldaroClient.post(configUrl("UPDATE")) {
                contentType(ContentType.Application.Json)
                // The idempotency header is ALWAYS set; NO X-Request-Id is sent.
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(UpdateAppBuildConfigRequest.serializer(), request))
            }
            val statusCode = response.status.value

            val bodyResult = readCappedResponseBody(response, TAG, method)
            // getOrElse with a non-local return hands the reader's failure straight back as this
            // method's Result.
            val raw = bodyResult.getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, raw))
            }
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode),
                )
            }
            return try {
                val decoded = json.decodeFromString<AppBuildConfigResponse>(raw)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(decoded)
            } catch (e: Exception) {
                // Here cancellation is filtered inside the Exception branch rather than by a
                // separate catch; in both forms it is rethrown, never wrapped.
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Sends the delete request for an app build config and maps the outcome
     * (success, HTTP error, blank body, decode failure, timeout, I/O and other errors)
     * to a Result.
     */
    suspend fun deleteConfigAsync(
        id: String,
        businessId: String,
    ): Result<com.seldaro.core.feature.appbuild.network.AppBuildConfigResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AppBuildNetwork"
        val method = "deleteConfig"

        return try {
            val response: HttpResponse =
                seldaroClient.post(
                    configUrl("DELETE"),
                ) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    // Unlike deleteConfig, the identifiers travel in a JSON body built from
                    // DeleteAppBuildConfigRequest rather than as query parameters.
                    setBody(
                        json.encodeToString(
                            DeleteAppBuildConfigRequest.serializer(),
                            DeleteAppBuildConfigRequest(id, businessId),
                        ),
                    )
                }
            val httpCode = response.status.value
            // A reader failure returns early through getOrElse, so the when below only ever sees a
            // body the reader accepted.
            val rawBody = response.readCappedResponseBody(tag, method)
                .getOrElse { return Result.failure(it) }

            when {
                // The when's value becomes the try's value. In the 2xx arm, blankness is checked
                // before decoding; every other status maps through apiErrorForErrorBody, including
                // one with an empty body.
                response.status.isSuccess() -> {
                    if (rawBody.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
                    } else {
                        try {
                            val decoded =
                                json.decodeFromString(
                                    AppBuildConfigResponse.serializer(),
                                    rawBody,
                                )
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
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
                    }
                }
                else -> {
                    SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                    Result.failure(apiErrorForErrorBody(httpCode, rawBody))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Called in extension form on the exception; it maps the same way as the function form
            // used elsewhere, keyed by this method's tag and name.
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t),
            )
        }
    }

    override suspend fun retrieveConfigsAsync(
        businessId: String,
        storeId: String,
    ): Result<AppBuildConfigListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AppBuildNetwork"
        val method = "retrieveConfigs"
        return try {
            val request = RetrieveAppBuildConfigRequest(businessId = businessId, storeId = storeId)
            // Unlike retrieveConfigs, this sends a POST with a JSON body to the RETRIEVE action
            // and carries an Idempotency-Key; the outcome mapping matches the other Async methods.
            val response: HttpResponse = seldaroClient.request(configUrl("RETRIEVE")) {
                // this. is required because the local val method, the operation name, shadows the
                // request builder's method property inside this lambda. Without it, the assignment
                // would target the read-only local and fail to compile.
                this.method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // Body is serialized explicitly with this class's Json and sent as a String.
                setBody(
                    json.encodeToString(
                        RetrieveAppBuildConfigRequest.serializer(),
                        request,
                    ),
                )
            }
            val httpCode = response.status.value
            val body = readCappedResponseBody(response, tag, method).getOrElse {
                return Result.failure(it)
            }

            // An if/else-if chain whose last expression becomes the try's value: non-2xx first,
            // then a blank 2xx, then decoding.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode),
                )
            } else {
                try {
                    val decoded = json.decodeFromString(AppBuildConfigListResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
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
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t),
            )
        }
    }

    // Runs the trigger-or-join work and wraps the outcome in a Result; cancellation is rethrown.
    suspend fun triggerBuildAsync(request: TriggerBuildRequest): Result<AppReleaseListResponse> {
        return try {
            // Shares triggerOrJoin with triggerBuild, so a callback trigger and an Async trigger
            // for the same key also collapse into one request and share its result.
            val response = triggerOrJoin(request)
                ?: error("triggerBuild: null response or payload")
            Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Unlike the other Async methods, failures are not sorted by type here. A thrown
            // ApiError from a non-2xx reply, a transport exception, and the IllegalStateException
            // from error() on a blank 2xx body are all returned exactly as thrown.
            SeldaroLogger.e("AppBuildNetwork", "triggerBuild failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    override suspend fun getReleasesAsync(
        buildConfigId: String,
        businessId: String,
        limit: Int,
    ): Result<AppReleaseListResponse> {
        // Generated once per request and sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()

        val methodName = "getReleases"

        return try {
            val client = seldaroClient
            // Posts a GetReleasesRequest JSON body to the release GET_RELEASES action, unlike
            // getReleases, which issues a GET with query parameters; limit is sent as given.
            val url = releaseUrl("GET_RELEASES")

            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // encodeToString gets no explicit serializer here, so it is resolved from the
                // reified GetReleasesRequest type.
                setBody(json.encodeToString(
                    GetReleasesRequest(
                        buildConfigId = buildConfigId,
                        businessId = businessId,
                        limit = limit,
                    )
                ))
            }
            val statusCode = response.status.value
            val bodyText = response.readCappedResponseBody(
                tag = TAG,
                fn = methodName,
            ).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$methodName: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, bodyText))
            }

            // A 2xx with an empty body is treated as a server error.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(TAG, "$methodName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = statusCode,
                    )
                )
            }

            // Decode failures stay inside this method as decode_error with the 2xx status. For
            // example, a 200 whose body is not valid JSON becomes ApiError.Server with code
            // decode_error and status 200.
            try {
                val responseObj = json.decodeFromString<AppReleaseListResponse>(bodyText)
                SeldaroLogger.d(TAG, "$methodName: success")
                Result.success(responseObj)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (decodeException: Exception) {
                SeldaroLogger.e(TAG, "$methodName: 2xx body failed to decode: ${decodeException.message}", decodeException)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decodeException.message}",
                        status = statusCode,
                    )
                )
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (resp: ResponseException) {
            Result.failure(resp.apiErrorForResponseException(TAG, methodName))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$methodName timed out: ${timeout.message}", timeout)
            Result.failure(
                ApiError.Timeout(
                    message = timeout.message ?: "Request timed out",
                    cause = timeout,
                )
            )
        } catch (io: IOException) {
            SeldaroLogger.e(TAG, "$methodName I/O error: ${io.message}", io)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io,
                )
            )
        } catch (ex: Throwable) {
            SeldaroLogger.e(TAG, "$methodName failed: ${ex.message}", ex)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = ex.message ?: "Network request failed",
                    cause = ex,
                )
            )
        }
    }

    override suspend fun cancelBuildAsync(
        releaseId: String,
        businessId: String,
    ): Result<AppReleaseResponse> {
        // A fresh idempotency key for each cancel attempt.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AppBuildNetwork"
        val method = "cancelBuild"
        return try {
            val request = CancelBuildRequest(releaseId = releaseId, businessId = businessId)
            // Posts a CancelBuildRequest JSON body to the release CANCEL_BUILD action and decodes
            // a single release on success.
            val response: HttpResponse = seldaroClient.post(releaseUrl("CANCEL_BUILD")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(CancelBuildRequest.serializer(), request))
            }
            val status = response.status.value
            // A reader failure is returned as is, and the status check follows, so an error reply
            // is mapped only after its body has been read within the cap.
            val responseBody = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            }
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = status,
                    ),
                )
            }
            // The decode try is an expression: on success, dto holds the value; on failure, the
            // catch returns early, so the success log and Result below run only for a decoded
            // body.
            val dto = try {
                json.decodeFromString(AppReleaseResponse.serializer(), responseBody)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (parseError: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${parseError.message}", parseError)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${parseError.message}",
                        status = status,
                    ),
                )
            }
            SeldaroLogger.d(tag, "$method: success")
            Result.success(dto)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Endpoints are resolved through SeldaroConfig.shared() on every call rather than stored in a
     * field. Config actions go under the /api/appbuild/config/ prefix, including the callback
     * RELEASES and CANCEL actions.
     */
    private fun configUrl(action: String): String = SeldaroConfig.shared().getRestApiEndPointFor("/api/appbuild/config/", action)

    /**
     * Used for the release actions TRIGGER_BUILD, GET_RELEASES and CANCEL_BUILD, each resolved
     * under the /api/appbuild/release/ prefix at call time.
     */
    private fun releaseUrl(action: String): String = SeldaroConfig.shared().getRestApiEndPointFor("/api/appbuild/release/", action)
}

/**
 * Log tag for the app-build config client, written via [SeldaroLogger].
 */
private const val CONFIG_LOG_TAG = "AppBuildNetwork"
