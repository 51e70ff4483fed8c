/*
 * Sends price tier create, update, delete and retrieve requests as JSON POSTs and turns the
 * replies into PriceTier values. There are two parallel sets of entry points, and both use the url
 * helper, the json codec and the Idempotency-Key header. The callback methods launch on a private
 * supervisor scope and report failure only as null or an empty list. The suspend Async methods
 * return a Result whose failure is a typed ApiError. Both paths encode the request with its
 * serializer, read the body as text, check it and then decode it, and findByProduct and
 * findByProductAsync narrow retrieve to one product with no price rule.
 */
package com.seldaro.commerce.feature.pricing.tier.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.pricing.model.PriceTier
import com.seldaro.core.feature.pricing.network.CreatePriceTierRequest
import com.seldaro.core.feature.pricing.network.DeletePriceTierRequest
import com.seldaro.core.feature.pricing.network.RetrievePriceTierRequest
import com.seldaro.core.feature.pricing.network.UpdatePriceTierRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Talks to the pricing tier endpoints. Paths are resolved through SeldaroConfig
 * and all go out as HTTP POST with a fresh Idempotency-Key header.
 */
class PriceTierNetwork : IPriceTierNetwork {
    /**
     * One codec from AppJson both encodes every request body and decodes every reply, so its
     * settings apply alike to all eight operations.
     */
    private val json: Json = AppJson.json
    /**
     * Owns every coroutine the callback methods launch. The SupervisorJob keeps one failing
     * request from cancelling the others. Dispatchers.Default means onResult runs on a background
     * thread rather than the caller's, so UI callers must switch threads themselves. The logging
     * handler receives any exception rethrown from a catch block below.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("PriceTierNetwork"))

    companion object {
        // Log tag for the callback methods; each suspend method declares a local TAG with the same
        // text.
        private const val TAG = "PriceTierNetwork"
        // Resolves the instance from the Koin container instead of constructing one, so which
        // instance comes back depends on how the module registers PriceTierNetwork.
        fun shared(): PriceTierNetwork = SeldaroKoin.get<PriceTierNetwork>()
    }

    /**
     * Every operation posts to the same "/api/pricing/tier/" base and differs only in the action
     * name handed to SeldaroConfig.
     */
    private fun url(action: String): String =
        com.seldaro.core.constant.SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/pricing/tier/", action)

    /**
     * Returns at once; the result arrives later through onResult. Null stands for a blank body, a
     * non-2xx status, a body holding the JSON literal null, or any thrown failure, so the caller
     * cannot tell these cases apart; createAsync keeps them distinct.
     */
    override fun create(request: CreatePriceTierRequest, onResult: (PriceTier?) -> Unit) {
            scope.launch {
                // Set only after decoding succeeds and just before onResult. If the callback
                // itself then throws, the catch rethrows to the scope's handler instead of logging
                // a request failure and calling onResult(null) a second time.
                var delivered = false
                try {
                    // A new key is made per call, so calling create twice sends two different
                    // keys; nothing here keeps a key for a later retry.
                    val idemKey = IdempotencyKey.fresh()
                    val httpResponse = seldaroClient.post(url("CREATE")) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", idemKey)
                        setBody(json.encodeToString(CreatePriceTierRequest.serializer(), request))
                    }
                    val body = httpResponse.bodyAsText()
                    // The blank check runs before the status check, so an empty reply yields null
                    // whatever its status; a 204 and a 500 with no body both end here.
                    if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "create: null response or payload")
                        onResult(null); return@launch
                    }
                    SeldaroLogger.d(TAG, "create: success")
                    // Reached only with a non-blank body; for example a 404 carrying an error
                    // document logs 404 and yields null without any attempt to decode it.
                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "create: HTTP ${httpResponse.status.value}")
                        onResult(null); return@launch
                    }
                    // Decoding as nullable lets a body of the JSON literal null produce a null
                    // tier through the success path with delivered set. Malformed JSON throws and
                    // reaches the catch with delivered still false.
                    val tier = json.decodeFromString<PriceTier?>(body)
                    delivered = true
                    onResult(tier)
                } catch (t: Throwable) {
                    // Cancellation is rethrown so the coroutine ends as cancelled instead of being
                    // logged as a failed request and reported through onResult.
                    if (t is kotlinx.coroutines.CancellationException) throw t
                    if (delivered) throw t
                    SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
                    onResult(null)
                }
            }
    }

    /**
     * Same flow as create, posted to the UPDATE action with an UpdatePriceTierRequest body; the
     * delivered flag, the blank-then-status order and the null-on-failure result behave exactly as
     * in create.
     */
    override fun update(request: UpdatePriceTierRequest, onResult: (PriceTier?) -> Unit) {
            scope.launch {
                var delivered = false
                try {
                    val idemKey = IdempotencyKey.fresh()
                    val httpResponse = seldaroClient.post(url("UPDATE")) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", idemKey)
                        setBody(json.encodeToString(UpdatePriceTierRequest.serializer(), request))
                    }
                    val body = httpResponse.bodyAsText()
                    if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "update: null response or payload")
                        onResult(null); return@launch
                    }
                    SeldaroLogger.d(TAG, "update: success")
                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "update: HTTP ${httpResponse.status.value}")
                        onResult(null); return@launch
                    }
                    val tier = json.decodeFromString<PriceTier?>(body)
                    delivered = true
                    onResult(tier)
                } catch (t: Throwable) {
                    if (t is kotlinx.coroutines.CancellationException) throw t
                    if (delivered) throw t
                    SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
                    onResult(null)
                }
            }
    }

    /**
     * Wraps the bare id in a DeletePriceTierRequest and posts it to the DELETE action. A
     * successful reply must decode as a PriceTier or as null; any other body ends in the catch and
     * yields null.
     */
    override fun delete(id: String, onResult: (PriceTier?) -> Unit) {
            scope.launch {
                var delivered = false
                try {
                    val idemKey = IdempotencyKey.fresh()
                    val httpResponse = seldaroClient.post(url("DELETE")) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", idemKey)
                        setBody(json.encodeToString(DeletePriceTierRequest.serializer(), DeletePriceTierRequest(id)))
                    }
                    val body = httpResponse.bodyAsText()
                    if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "delete: null response or payload")
                        onResult(null); return@launch
                    }
                    SeldaroLogger.d(TAG, "delete: success")
                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "delete: HTTP ${httpResponse.status.value}")
                        onResult(null); return@launch
                    }
                    val tier = json.decodeFromString<PriceTier?>(body)
                    delivered = true
                    onResult(tier)
                } catch (t: Throwable) {
                    if (t is kotlinx.coroutines.CancellationException) throw t
                    if (delivered) throw t
                    SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
                    onResult(null)
                }
            }
    }

    /**
     * Either filter may be null and both are passed through unchanged. Every failure yields an
     * empty list, the same value as a successful reply of [], so retrieveAsync is the way to tell
     * them apart.
     */
    override fun retrieve(
        productId: String?,
        priceRuleId: String?,
        onResult: (List<PriceTier>) -> Unit
    ) {
            scope.launch {
                var delivered = false
                try {
                    val idemKey = IdempotencyKey.fresh()
                    // Named arguments keep the two String? filters from being swapped, since the
                    // compiler could not catch a positional mix-up.
                    val request = RetrievePriceTierRequest(priceRuleId = priceRuleId, productId = productId)
                    val httpResponse = seldaroClient.post(url("RETRIEVE")) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", idemKey)
                        setBody(json.encodeToString(RetrievePriceTierRequest.serializer(), request))
                    }
                    val body = httpResponse.bodyAsText()
                    if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "retrieve: null response or payload")
                        onResult(emptyList()); return@launch
                    }
                    SeldaroLogger.d(TAG, "retrieve: success")
                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "retrieve: HTTP ${httpResponse.status.value}")
                        onResult(emptyList()); return@launch
                    }
                    // Decoded as a non-null list, so a body of null or a single object throws and
                    // is reported as an empty list through the catch.
                    val tiers = json.decodeFromString<List<PriceTier>>(body)
                    delivered = true
                    onResult(tiers)
                } catch (t: Throwable) {
                    if (t is kotlinx.coroutines.CancellationException) throw t
                    if (delivered) throw t
                    SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
                    onResult(emptyList())
                }
            }
    }

    /**
     * Retrieval narrowed to one product: priceRuleId is always null here, so only the product
     * filter is set in the request.
     */
    override fun findByProduct(productId: String, onResult: (List<PriceTier>) -> Unit) {
        retrieve(productId, priceRuleId = null, onResult)
    }

    /**
     * Suspend-native strict API. Returns a [Result] carrying a typed [ApiError]
     * on failure (transport, HTTP status, or JSON decode).
     */
    suspend fun createAsync(request: CreatePriceTierRequest): Result<PriceTier> =
        run {
            // The key is created before the try, so each createAsync call carries exactly one key
            // for its single request.
            val idemKey = IdempotencyKey.fresh()
            // Local tag and operation label are passed to the shared rest helpers and prefixed to
            // every log line, so messages read like "create: blank response body".
            val TAG = "PriceTierNetwork"
            val OP = "create"
            try {
                val httpResponse = seldaroClient.post(url("CREATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(json.encodeToString(CreatePriceTierRequest.serializer(), request))
                }
                val statusCode = httpResponse.status.value
                // The body is read through readCappedResponseBody before the status is examined,
                // so error replies go through the same helper. If reading fails, its Result
                // failure is returned unchanged via return@run, skipping the status and decode
                // steps.
                val raw = com.seldaro.core.network.rest.readCappedResponseBody(httpResponse, TAG, OP).getOrElse { return@run Result.failure(it) }
                // Status is checked before blankness, so a 500 with an empty body maps through
                // apiErrorForErrorBody(500, "") rather than becoming empty_response.
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$OP: HTTP error (${statusCode})")
                    return@run Result.failure(
                        com.seldaro.core.network.rest.apiErrorForErrorBody(
                            statusCode,
                            raw
                        )
                    )
                }
                // Only a 2xx reply gets here; for example a 200 with an empty body becomes
                // ApiError.Server with code empty_response and status 200.
                if (raw.isBlank()) {
                    SeldaroLogger.e(TAG, "$OP: blank response body")
                    return@run Result.failure(
                        ApiError.Server(
                            "empty_response",
                            "Server returned empty response",
                            statusCode
                        )
                    )
                }
                // Decoding has its own try so that a malformed 2xx body becomes decode_error
                // carrying the status code instead of falling into the outer branches, which
                // report network errors.
                try {
                    val parsed = json.decodeFromString<PriceTier>(raw)
                    SeldaroLogger.d(TAG, "$OP: success")
                    Result.success(parsed)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$OP: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            statusCode
                        )
                    )
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: io.ktor.client.plugins.ResponseException) {
                // ResponseException comes from the client's own response validation, which runs
                // before the status check above. apiErrorForResponseException maps it, given TAG
                // and OP for logging.
                Result.failure(
                    com.seldaro.core.network.rest.apiErrorForResponseException(
                        e,
                        TAG,
                        OP
                    )
                )
            } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
                // Kept ahead of the IOException branch so that a timeout is classified as
                // ApiError.Timeout rather than as a general network error.
                SeldaroLogger.e(TAG, "$OP timed out: ${e.message}", e)
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: java.io.IOException) {
                // Other transport failures, such as a dropped connection, become ApiError.Network
                // with code network_error; a null message falls back to fixed text.
                SeldaroLogger.e(TAG, "$OP I/O error: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
            } catch (t: Throwable) {
                // Fallback only — specific subclasses above are discriminated in order.
                SeldaroLogger.e(TAG, "$OP failed: ${t.message}", t)
                // Anything else also ends here, including a failure while encoding the request
                // body, so network_error does not by itself prove a transport problem.
                Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
            }
        }

    /** Suspend-native ([Result]) [update]. */
    suspend fun updateAsync(request: UpdatePriceTierRequest): Result<PriceTier> =
        run {
            // Same flow as createAsync, posted to the UPDATE action: read the body, map a non-2xx
            // status, reject a blank body, then decode one PriceTier, with the same exception
            // order.
            val idemKey = IdempotencyKey.fresh()
            val TAG = "PriceTierNetwork"
            val OP = "update"
            try {
                val httpResponse = seldaroClient.post(url("UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(json.encodeToString(UpdatePriceTierRequest.serializer(), request))
                }
                val statusCode = httpResponse.status.value
                val raw = com.seldaro.core.network.rest.readCappedResponseBody(httpResponse, TAG, OP).getOrElse { return@run Result.failure(it) }
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$OP: HTTP error (${statusCode})")
                    return@run Result.failure(
                        com.seldaro.core.network.rest.apiErrorForErrorBody(
                            statusCode,
                            raw
                        )
                    )
                }
                if (raw.isBlank()) {
                    SeldaroLogger.e(TAG, "$OP: blank response body")
                    return@run Result.failure(
                        ApiError.Server(
                            "empty_response",
                            "Server returned empty response",
                            statusCode
                        )
                    )
                }
                try {
                    val parsed = json.decodeFromString<PriceTier>(raw)
                    SeldaroLogger.d(TAG, "$OP: success")
                    Result.success(parsed)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$OP: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            statusCode
                        )
                    )
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: io.ktor.client.plugins.ResponseException) {
                Result.failure(
                    com.seldaro.core.network.rest.apiErrorForResponseException(
                        e,
                        TAG,
                        OP
                    )
                )
            } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
                SeldaroLogger.e(TAG, "$OP timed out: ${e.message}", e)
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: java.io.IOException) {
                SeldaroLogger.e(TAG, "$OP I/O error: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
            } catch (t: Throwable) {
                // Fallback only — specific subclasses above are discriminated in order.
                SeldaroLogger.e(TAG, "$OP failed: ${t.message}", t)
                Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
            }
        }

    /** Suspend-native ([Result]) [delete]. */
    suspend fun deleteAsync(id: String): Result<PriceTier> =
        run {
            // Same flow as createAsync for the DELETE action. The reply must decode as a single
            // PriceTier, so any 2xx body that does not yields decode_error with that status.
            val idemKey = IdempotencyKey.fresh()
            val TAG = "PriceTierNetwork"
            val OP = "delete"
            try {
                // The request is built inside the try, so any exception from building or encoding
                // it is mapped by the branches below rather than escaping the call.
                val request = DeletePriceTierRequest(id)
                val httpResponse = seldaroClient.post(url("DELETE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(
                        json.encodeToString(DeletePriceTierRequest.serializer(), request)
                    )
                }
                val statusCode = httpResponse.status.value
                val raw = com.seldaro.core.network.rest.readCappedResponseBody(httpResponse, TAG, OP).getOrElse { return@run Result.failure(it) }
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$OP: HTTP error (${statusCode})")
                    return@run Result.failure(
                        com.seldaro.core.network.rest.apiErrorForErrorBody(
                            statusCode,
                            raw
                        )
                    )
                }
                if (raw.isBlank()) {
                    SeldaroLogger.e(TAG, "$OP: blank response body")
                    return@run Result.failure(
                        ApiError.Server(
                            "empty_response",
                            "Server returned empty response",
                            statusCode
                        )
                    )
                }
                try {
                    val parsed = json.decodeFromString<PriceTier>(raw)
                    SeldaroLogger.d(TAG, "$OP: success")
                    Result.success(parsed)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$OP: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            statusCode
                        )
                    )
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: io.ktor.client.plugins.ResponseException) {
                Result.failure(
                    com.seldaro.core.network.rest.apiErrorForResponseException(
                        e,
                        TAG,
                        OP
                    )
                )
            } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
                SeldaroLogger.e(TAG, "$OP timed out: ${e.message}", e)
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: java.io.IOException) {
                SeldaroLogger.e(TAG, "$OP I/O error: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
            } catch (t: Throwable) {
                // Fallback only — specific subclasses above are discriminated in order.
                SeldaroLogger.e(TAG, "$OP failed: ${t.message}", t)
                Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
            }
        }

    /** Suspend-native ([Result]) [retrieve]. */
    suspend fun retrieveAsync(
        productId: String? = null,
        priceRuleId: String? = null
    ): Result<List<PriceTier>> =
        run {
            // Both filters default to null, so retrieveAsync() with no arguments sends a request
            // with neither filter set.
            val idemKey = IdempotencyKey.fresh()
            val TAG = "PriceTierNetwork"
            val OP = "retrieve"
            try {
                val request = RetrievePriceTierRequest(priceRuleId = priceRuleId, productId = productId)
                val httpResponse = seldaroClient.post(url("RETRIEVE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(json.encodeToString(RetrievePriceTierRequest.serializer(), request))
                }
                val statusCode = httpResponse.status.value
                // Same read-then-check order as createAsync: a failed read returns early, and only
                // a readable body reaches the status check.
                val raw = com.seldaro.core.network.rest.readCappedResponseBody(httpResponse, TAG, OP).getOrElse { return@run Result.failure(it) }
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$OP: HTTP error (${statusCode})")
                    return@run Result.failure(
                        com.seldaro.core.network.rest.apiErrorForErrorBody(
                            statusCode,
                            raw
                        )
                    )
                }
                if (raw.isBlank()) {
                    SeldaroLogger.e(TAG, "$OP: blank response body")
                    return@run Result.failure(
                        ApiError.Server(
                            "empty_response",
                            "Server returned empty response",
                            statusCode
                        )
                    )
                }
                try {
                    // A JSON array is required. A 200 reply of [] succeeds with an empty list,
                    // while a body of null or a single object fails here as decode_error, so an
                    // empty match and a bad reply stay distinct.
                    val parsed = json.decodeFromString<List<PriceTier>>(raw)
                    SeldaroLogger.d(TAG, "$OP: success")
                    Result.success(parsed)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$OP: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            statusCode
                        )
                    )
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: io.ktor.client.plugins.ResponseException) {
                Result.failure(
                    com.seldaro.core.network.rest.apiErrorForResponseException(
                        e,
                        TAG,
                        OP
                    )
                )
            } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
                SeldaroLogger.e(TAG, "$OP timed out: ${e.message}", e)
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: java.io.IOException) {
                SeldaroLogger.e(TAG, "$OP I/O error: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
            } catch (t: Throwable) {
                // Fallback only — specific subclasses above are discriminated in order.
                SeldaroLogger.e(TAG, "$OP failed: ${t.message}", t)
                Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
            }
        }

    /** Suspend-native ([Result]) [findByProduct]. */
    suspend fun findByProductAsync(productId: String): Result<List<PriceTier>> {
        // Named arguments bind productId to the product filter; priceRuleId is always null,
        // matching findByProduct.
        return retrieveAsync(productId = productId, priceRuleId = null)
    }
}
