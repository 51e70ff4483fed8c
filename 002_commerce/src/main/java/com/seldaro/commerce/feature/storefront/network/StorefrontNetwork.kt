/*
 * Fetches public storefront data (stores, products, categories, search results and featured
 * content) over HTTP and turns the JSON into core models, offering each request in two forms. The
 * callback methods pass a request and a parser to fetch, which runs them on the class's own
 * coroutine scope and reports null for a non-2xx status, any thrown exception or a rejected
 * envelope. The suspend Async methods read the body through readCappedResponseBody, sort the
 * outcome into ApiError failures (HTTP error, blank body, decode error, timeout, I/O, other), and
 * only then unwrap the payload. Paged responses (StorefrontPage) are used as they are, while
 * envelope responses (StorefrontEnvelope) are first checked for an ERROR status or a missing
 * payload. Every request URL comes from url, which joins path segments under the public storefront
 * path.
 */
package com.seldaro.commerce.feature.storefront.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.storefront.model.CategoryItem
import com.seldaro.core.feature.storefront.model.FeaturedContent
import com.seldaro.core.feature.storefront.model.ProductListItem
import com.seldaro.core.feature.storefront.model.StoreListItem
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

@StabilityInferred(parameters = 0)
class StorefrontNetwork(
    private val baseUrl: String = BuildConfig.SELDARO_API_BASE_URL.trimEnd('/'),
) : IStorefrontNetwork {
    companion object {
        /**
         * Resolves the instance from Koin's global container, so whether callers share one object,
         * and with it one coroutine scope, depends on how the Koin module defines it; a directly
         * constructed StorefrontNetwork gets its own scope.
         */
        fun shared(): StorefrontNetwork {
            return KoinPlatform.getKoin().get()
        }

        /**
         * Used as the log tag by fetch's scope handler and by getStoreProductsAsync; the other
         * Async methods and get pass a string with the same text.
         */
        private const val TAG = "StorefrontNetwork"
    }

    /**
     * One shared Json configuration decodes every response in this class, so all parsers follow
     * the same rules for unknown keys and defaults.
     */
    private val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed callback request from cancelling the others still running on
     * this scope. Work runs on Dispatchers.Default, so onResult callbacks arrive on a background
     * thread. The handler from SeldaroScope is part of the context and receives anything that
     * escapes a launched block, such as an exception thrown by onResult itself.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
                SeldaroScope.loggingExceptionHandler(
                    TAG
                )
    )

    /** Builds the full storefront REST URL. */
    private fun url(vararg segments: String): String {
        // Segments are joined with '/' as given and are not encoded, so url("stores", "42",
        // "products") sends "stores/42/products" with the storefront prefix to
        // getRestApiEndPointFor; an id containing '/' would add path levels.
        val api = SeldaroConfig.shared()
        return api.getRestApiEndPointFor("/api/public/storefront/", segments.joinToString("/"))
    }

    /** Runs [request] on [scope], decodes the response body with [decode] and passes the result to [onResult]. */
    private fun <T> fetch(
        method: String,
        onResult: (T?) -> Unit,
        decode: (String) -> T?,
        request: suspend () -> HttpResponse,
    ) {
        // Returns at once; the result is delivered later from inside the launched coroutine.
        scope.launch {
            val result = try {
                // A non-2xx status yields null without reading the body. A success body goes to
                // decode, whose own null (a rejected envelope) also reaches onResult as null.
                request().let { if (it.status.isSuccess()) decode(it.bodyAsText()) else null }
            } catch (e: Exception) {
                null
            }
            // Called once per fetch, with the decoded value or with null on any failure.
            onResult(result)
        }
    }

    // ── Public storefront API ─────────────────────────────────────────────

    override fun listStores(onResult: (List<StoreListItem>?) -> Unit) {
        // The page payload is passed on without a status check, so a 2xx page with an empty
        // payload reports an empty list rather than null.
        fetch("listStores", onResult, { body -> json.decodeFromString<StorefrontPage<StoreListItem>>(body).payload }) {
            seldaroClient.get(url("stores"))
        }
    }

    override fun getStoreDetail(storeId: String, onResult: (StoreListItem?) -> Unit) {
        // An envelope whose status is ERROR or whose payload is missing is logged by
        // successPayloadOrNull and reported as null.
        fetch("getStoreDetail", onResult, { body -> json.decodeFromString<StorefrontEnvelope<StoreListItem>>(body).successPayloadOrNull("getStoreDetail") }) {
            seldaroClient.get(url("stores", storeId))
        }
    }

    override fun getStoreProducts(storeId: String, onResult: (List<ProductListItem>?) -> Unit) {
        // The store id becomes its own path segment, giving stores/{storeId}/products.
        fetch("getStoreProducts", onResult, { parseStoreProducts(it) }) {
            seldaroClient.get(url("stores", storeId, "products"))
        }
    }


    /**
     * The wire product is checked and mapped to ProductListItem in parseProductDetail, so a
     * rejected envelope reaches onResult as null.
     */
    override fun getProductDetail(productId: String, onResult: (ProductListItem?) -> Unit) {
        fetch("getProductDetail", onResult, { parseProductDetail(it) }) {
            seldaroClient.get(url("products", productId))
        }
    }

    /**
     * businessId goes in the query string rather than the path; the parsed envelope is checked for
     * ERROR or a missing payload.
     */
    override fun getCategories(businessId: String, onResult: (List<CategoryItem>?) -> Unit) {
        fetch("getCategories", onResult, { parseCategories(it) }) {
            seldaroClient.get(url("categories")) {
                parameter("businessId", businessId)
            }
        }
    }

    /**
     * The query text is sent as the q parameter; Ktor's parameter appends any non-null value, so
     * an empty query is still sent as an empty q.
     */
    override fun searchProducts(query: String, onResult: (List<ProductListItem>?) -> Unit) {
        fetch("searchProducts", onResult, { parseSearchProducts(it) }) {
            seldaroClient.get(url("search")) {
                parameter("q", query)
            }
        }
    }

    /**
     * The featured envelope is unwrapped and mapped to FeaturedContent by parseFeatured, and null
     * results follow the same rules as the other envelope calls.
     */
    override fun getFeatured(onResult: (FeaturedContent?) -> Unit) {
        fetch("getFeatured", onResult, { parseFeatured(it) }) {
            seldaroClient.get(url("featured"))
        }
    }


    // Returns the envelope's payload, or logs the server error and returns null.
    private fun <T> StorefrontEnvelope<T>.successPayloadOrNull(
        operation: String,
    ): T? {
        // Copying the property into a local lets the null check below smart-cast it, so the
        // non-null payload can be returned.
        val payload = this.payload
        // Status is compared case-sensitively with "ERROR"; any other status, null included,
        // counts as success when a payload is present. With status ERROR and no message, the log
        // reads "getFeatured: server error (no payload)".
        if (this.status == "ERROR" || payload == null) {
            SeldaroLogger.e(
                "StorefrontNetwork",
                "$operation: server error (${this.message ?: "no payload"})",
            )
            return null
        }
        return payload
    }

    override suspend fun listStoresAsync(): Result<List<StoreListItem>> {
        val tag = "StorefrontNetwork"
        val operation = "listStores"
        return try {
            val response = seldaroClient.get(url("stores"))
            // The numeric status is captured before the body is read, so every ApiError built
            // below can carry it.
            val statusCode = response.status.value
            // A failed body read is returned unchanged.
            val rawBody = readCappedResponseBody(response, tag, operation)
                .getOrElse { throwable ->
                    return Result.failure(throwable)
                }
            // The body is read before the status check, so the text of a failed response can be
            // handed to apiErrorForErrorBody to build the error.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, rawBody))
            }
            // isBlank also treats whitespace-only text, for example "  \n", as empty, so it is
            // reported as empty_response and not as decode_error.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = statusCode,
                    ),
                )
            }
            try {
                // An explicit serializer is built for StorefrontPage<StoreListItem> instead of
                // relying on reified type inference.
                val decodedPage = json.decodeFromString(
                    StorefrontPage.serializer(StoreListItem.serializer()),
                    rawBody,
                )
                SeldaroLogger.d(tag, "$operation: success")
                // Pages carry no status to check, so the payload is returned as decoded.
                Result.success(decodedPage.payload)
            } catch (e: CancellationException) {
                // Rethrown so the Exception branch below cannot turn cancellation into a
                // decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(
                    tag,
                    "$operation: 2xx body failed to decode: ${e.message}",
                    e,
                )
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = statusCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is handled first so that none of the later branches, above all the
            // Throwable one, can turn a cancelled coroutine into a Network failure.
            throw e
        } catch (e: ResponseException) {
            // Ktor throws ResponseException subclasses when the client's response validation
            // rejects a status; building the ApiError for it is left to
            // apiErrorForResponseException.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // This branch must stay ahead of the IOException branch, because Ktor's
            // HttpRequestTimeoutException is an IOException subtype; in the other order, timeouts
            // would be reported as network_error.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            // Connection and socket failures that are not timeouts end here and are reported with
            // code network_error.
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            // Whatever is left, such as an error from building the URL or the client, is still
            // reported as a Network failure with code network_error.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    override suspend fun getStoreDetailAsync(storeId: String): Result<StoreListItem> {
        val endpoint = "stores"
        val tag = "StorefrontNetwork"
        val op = "getStoreDetail"
        val envelope: Result<StorefrontEnvelope<StoreListItem>> = try {
            val resp = seldaroClient.get(url(endpoint, storeId))
            val code = resp.status.value
            // fold turns the body-read Result into the envelope Result. Its success branch applies
            // the same status, blank and decode checks as listStoresAsync, and a failed read is
            // passed on as it is.
            resp.readCappedResponseBody(tag, op).fold(
                onSuccess = { body ->
                    if (!resp.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                        Result.failure(apiErrorForErrorBody(code, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                    } else {
                        try {
                            // The envelope is kept whole here; its status and payload are checked
                            // only after the try, by requireSuccessPayload.
                            json.decodeFromString(StorefrontEnvelope.serializer(StoreListItem.serializer()), body).let {
                                SeldaroLogger.d(tag, "$op: success")
                                Result.success(it)
                            }
                        } catch (e: CancellationException) {
                            // Rethrown so cancellation is not reported as a decode_error.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    code,
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Any ResponseException the client throws is mapped the same way as in the other Async
            // methods.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
        // Unwrap the envelope's payload; a rejected envelope becomes a failure.
        return envelope.mapCatching { requireSuccessPayload(it) }
    }

    override suspend fun getStoreProductsAsync(storeId: String): Result<List<ProductListItem>> {
        val method = "getStoreProducts"
        val result: Result<StorefrontPage<StorefrontProductWire>> = try {
            val url = url("stores", storeId, "products")
            // The request URL is set inside the builder block to the string built above.
            val response = getSeldaroClient().get {
                url(url)
            }
            val code = response.status.value
            // getOrElse is inline, so this return leaves getStoreProductsAsync directly and skips
            // the mapping at the end.
            val body = response.readCappedResponseBody(TAG, method).getOrElse { return Result.failure(it) }

            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                    Result.failure(apiErrorForErrorBody(code, body))
                }

                body.isBlank() -> {
                    SeldaroLogger.e(TAG, "$method: blank response body")
                    Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = code))
                }

                else -> {
                    try {
                        val page = json.decodeFromString(
                            StorefrontPage.serializer(StorefrontProductWire.serializer()),
                            body,
                        )
                        SeldaroLogger.d(TAG, "$method: success")
                        Result.success(page)
                    } catch (e: CancellationException) {
                        // Rethrown so cancellation is not reported as a decode_error.
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                status = code,
                            ),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not reported as a failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
        // map runs only on success and converts each wire item with toModel. Because this is map
        // and not mapCatching, an exception from toModel reaches the caller as a thrown exception.
        return result.map { page -> page.payload.map(StorefrontProductWire::toModel) }
    }

    /**
     * Declared here rather than at the top, but still set during construction, before any call to
     * get can read it.
     */
    private val tag = "StorefrontNetwork"

    /**
     * The shared get helper returns the raw envelope. mapCatching then unwraps it and maps it, so
     * a rejected envelope or a toModel exception becomes a failed Result.
     */
    override suspend fun getProductDetailAsync(productId: String): Result<ProductListItem> =
        get<StorefrontProductWire>("getProductDetail") {
            seldaroClient.get(url("products", productId))
        }.mapCatching { requireSuccessPayload(it).toModel() }

    // Runs the request, reads the body and maps HTTP, decode and transport failures to ApiError results.
    private suspend inline fun <reified T> get(
        method: String,
        crossinline block: suspend () -> HttpResponse,
    ): Result<StorefrontEnvelope<T>> =
        try {
            val response = block()
            val httpCode = response.status.value
            // Because get is inline and declares its return type, this return exits get itself,
            // with the body-read failure unchanged.
            val body = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            // The checks run in a fixed order: HTTP status first, then a blank body, then
            // decoding. A 500 with an empty body is therefore reported through
            // apiErrorForErrorBody, not as empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = httpCode,
                    ),
                )
            } else {
                try {
                    val decoded = json.decodeFromString<StorefrontEnvelope<T>>(body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Rethrown so cancellation is not reported as a decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            status = httpCode,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not reported as a failure.
            throw e
        } catch (e: ResponseException) {
            // Same mapping as in the other methods, called here in its extension form.
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Kept ahead of the IOException branch, because the timeout exception is an
            // IOException subtype.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error"))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", cause = t, message = t.message ?: "Network request failed"))
        }

    override suspend fun getCategoriesAsync(businessId: String): Result<List<CategoryItem>> {
        val tag = "StorefrontNetwork"
        val method = "getCategories"
        val envelopeResult: Result<StorefrontEnvelope<List<CategoryItem>>> = try {
            // The business id is sent as a query parameter on the categories path.
            val response: HttpResponse = getSeldaroClient().get(url("categories")) {
                parameter("businessId", businessId)
            }
            val httpCode = response.status.value
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", httpCode)
                        )
                    } else {
                        try {
                            // The list serializer is wrapped in the envelope serializer, so the
                            // JSON payload must be an array of categories.
                            val decoded = json.decodeFromString(
                                StorefrontEnvelope.serializer(ListSerializer(CategoryItem.serializer())),
                                body,
                            )
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Rethrown so cancellation is not reported as a decode_error.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    httpCode,
                                )
                            )
                        }
                    }
                },
                // A failed body read is passed on unchanged
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not reported as a failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
        // A category envelope with status ERROR, or with no payload, fails here with
        // requireSuccessPayload's exception.
        return envelopeResult.mapCatching { requireSuccessPayload(it) }
    }

    override suspend fun searchProductsAsync(query: String): Result<List<ProductListItem>> {
        val tag = "StorefrontNetwork"
        val method = "searchProducts"
        // Every failure becomes an ApiError result; only cancellation is rethrown.
        val result: Result<StorefrontPage<StorefrontProductWire>> = try {
            val response: HttpResponse = seldaroClient.get(url("search")) {
                parameter("q", query)
            }
            val httpCode = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, method)
            // The error is checked explicitly instead of returning early, so a failed read flows
            // into result like any other failure.
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                // getOrThrow cannot throw here, because bodyError was null.
                val body = bodyResult.getOrThrow()
                when {
                    !response.status.isSuccess() -> {
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    }
                    body.isBlank() -> {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", httpCode),
                        )
                    }
                    else -> try {
                        val decoded = json.decodeFromString(
                            StorefrontPage.serializer(StorefrontProductWire.serializer()),
                            body,
                        )
                        SeldaroLogger.d(tag, "$method: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        // Rethrown so cancellation is not reported as a decode_error.
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not reported as a failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
        // Search results come as a page, so there is no envelope check; each wire item is
        // converted with toModel.
        return result.map { page -> page.payload.map { it.toModel() } }
    }

    override suspend fun getFeaturedAsync(): Result<FeaturedContent> {
        val tag = "StorefrontNetwork"
        val method = "getFeatured"
        val wireResult: Result<StorefrontEnvelope<StorefrontFeaturedWire>> = try {
            // The client is fetched just for this call and used only for this request.
            val client = getSeldaroClient()
            val response = client.get(url("featured"))
            val statusCode = response.status.value
            // A failed body read is passed through unchanged.
            val rawBody = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                Result.failure(apiErrorForErrorBody(statusCode, rawBody))
            } else if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            } else {
                try {
                    val envelope = json.decodeFromString(
                        StorefrontEnvelope.serializer(StorefrontFeaturedWire.serializer()),
                        rawBody
                    )
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(envelope)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                    )
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so cancellation is not reported as a failure.
            throw error
        } catch (error: ResponseException) {
            Result.failure(apiErrorForResponseException(error, tag, method))
        } catch (error: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${error.message}", error)
            Result.failure(ApiError.Timeout(message = error.message ?: "Request timed out", cause = error))
        } catch (error: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${error.message}", error)
            Result.failure(ApiError.Network("network_error", error.message ?: "Network I/O error", error))
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${error.message}", error)
            Result.failure(ApiError.Network("network_error", error.message ?: "Network request failed", error))
        }
        // mapCatching covers both steps, so an ERROR envelope, a missing payload or a toModel
        // exception all become a failed Result.
        return wireResult.mapCatching { envelope -> requireSuccessPayload(envelope).toModel() }
    }

    /**
     * Returns the wire payload on success; throws when [StorefrontEnvelope.status] is `ERROR` or
     * the envelope is missing a payload.
     */
    private fun <T> requireSuccessPayload(envelope: StorefrontEnvelope<T>): T {
        // error() throws IllegalStateException, so callers of the Async envelope methods get that
        // type and not an ApiError. With status ERROR and message "closed", the failure message is
        // "closed"; with no message it is "storefront request failed".
        if (envelope.status == "ERROR") {
            error(envelope.message ?: "storefront request failed")
        }
        // Any status other than ERROR still needs a payload; a missing one fails with the message,
        // or else "storefront response has no payload".
        return envelope.payload ?: error(envelope.message ?: "storefront response has no payload")
    }

    // Parsers that turn storefront response bodies into models.

    private fun parseStoreProducts(body: String): List<ProductListItem> =
        json.decodeFromString<StorefrontPage<StorefrontProductWire>>(body).payload.map { it.toModel() }

    /**
     * A malformed body throws here, and fetch catches that and reports null; an ERROR or
     * payload-less envelope returns null without throwing.
     */
    private fun parseProductDetail(body: String): ProductListItem? =
        json.decodeFromString<StorefrontEnvelope<StorefrontProductWire>>(body)
            .successPayloadOrNull("getProductDetail")
            ?.toModel()

    /**
     * The categories payload is a bare list inside the envelope, so no model mapping step is
     * needed.
     */
    private fun parseCategories(body: String): List<CategoryItem>? =
        json.decodeFromString<StorefrontEnvelope<List<CategoryItem>>>(body)
            .successPayloadOrNull("getCategories")

    /**
     * Decodes the same way as parseStoreProducts: a page with no status check, where an empty
     * payload gives an empty list.
     */
    private fun parseSearchProducts(body: String): List<ProductListItem> =
        json.decodeFromString<StorefrontPage<StorefrontProductWire>>(body).payload.map { it.toModel() }

    /**
     * A rejected envelope yields null before toModel runs, so it is mapped only when a payload is
     * present.
     */
    private fun parseFeatured(body: String): FeaturedContent? =
        json.decodeFromString<StorefrontEnvelope<StorefrontFeaturedWire>>(body)
            .successPayloadOrNull("getFeatured")
            ?.toModel()
}
