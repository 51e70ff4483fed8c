/*
 * Wraps the inventory variant and variant-group REST endpoints in two styles: callback methods
 * that hand onResult a decoded response or null, and Async methods that return a Result holding
 * the response or an ApiError. Each call resolves its URL through SeldaroConfig and posts the
 * request as JSON with a newly made Idempotency-Key header. It then reads the body, checks the
 * HTTP status and decodes with the shared AppJson instance. The callback style turns every failure
 * into null, while the Async style sorts failures into empty_response, decode_error, HTTP error,
 * timeout and network cases. Both styles rethrow cancellation instead of reporting it.
 */
package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.variant.network.BulkCreateProductVariantRequest
import com.seldaro.core.feature.variant.network.BulkCreateProductVariantResponse
import com.seldaro.core.feature.variant.network.CreateProductVariantRequest
import com.seldaro.core.feature.variant.network.CreateProductVariantResponse
import com.seldaro.core.feature.variant.network.CreateVariantGroupRequest
import com.seldaro.core.feature.variant.network.CreateVariantGroupResponse
import com.seldaro.core.feature.variant.network.DeleteProductVariantRequest
import com.seldaro.core.feature.variant.network.DeleteProductVariantResponse
import com.seldaro.core.feature.variant.network.DeleteVariantGroupRequest
import com.seldaro.core.feature.variant.network.DeleteVariantGroupResponse
import com.seldaro.core.feature.variant.network.RetrieveProductVariantRequest
import com.seldaro.core.feature.variant.network.RetrieveProductVariantResponse
import com.seldaro.core.feature.variant.network.RetrieveVariantGroupRequest
import com.seldaro.core.feature.variant.network.RetrieveVariantGroupResponse
import com.seldaro.core.feature.variant.network.UpdateProductVariantRequest
import com.seldaro.core.feature.variant.network.UpdateProductVariantResponse
import com.seldaro.core.feature.variant.network.UpdateVariantGroupRequest
import com.seldaro.core.feature.variant.network.UpdateVariantGroupResponse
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
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Holds no per-call state in fields; each method keeps its idempotency key, response and delivered
 * flag in locals, and the only field is the json reference.
 */
class ProductVariantNetwork : IProductVariantNetwork {
    companion object {
        /**
         * Log tag used by some methods; the others pass the same text as a literal, so renaming
         * this alone leaves those log lines unchanged.
         */
        private const val TAG = "ProductVariantNetwork"
        /**
         * Same text as the variant-group path the other group methods pass literally; only
         * deleteGroup reads this constant, so editing it moves just that one call.
         */
        private const val VARIANT_GROUP_PATH = "/api/inventory/variantGroup/"

        /**
         * Resolves the instance from Koin's global container, so Koin must be started with a
         * definition for ProductVariantNetwork before this is called, or get() throws; whether
         * callers share one object depends on how that definition is declared.
         */
        fun shared(): ProductVariantNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Every decode in this class goes through this instance, so its configuration decides which
     * response bodies decode and which end up as null or decode_error.
     */
    val json = AppJson.json

    /** Posts the variant request to `/api/inventory/variant/` and passes the decoded response. */
    override suspend fun retrieveVariants(
        request: RetrieveProductVariantRequest,
        onResult: (RetrieveProductVariantResponse?) -> Unit
    ) {
        val apiPath = "/api/inventory/variant/"
        // The endpoint is resolved outside the try block, so an exception from SeldaroConfig
        // leaves this method as a throw rather than as onResult(null); the same holds for every
        // callback method here.
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor(apiPath, "RETRIEVE_VARIANT")

        // Set to true only after a successful decode, just before onResult runs, so a throw from
        // inside the caller's callback is rethrown by the catch instead of producing a second,
        // null callback.
        var delivered = false
        try {
            // Idempotency-Key: a fresh key is sent with each call.
            val idempotencyKey = IdempotencyKey.fresh()

            // The request object is handed to setBody and serialised by the client; any failure
            // there lands in the generic catch and becomes onResult(null).
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)

                header("Idempotency-Key", idempotencyKey)

                setBody(request)
            }

            // The whole body is read with no size limit here, unlike the Async methods, which go
            // through readCappedResponseBody.
            val responseText = response.bodyAsText()
            // Checked before the status, so an empty reply gives null with only the blank-body log
            // line whatever the code was; for example, a 500 with no body and a 204 with no body
            // end the same way.
            if (responseText.isBlank()) {
                SeldaroLogger.e(TAG, "retrieveVariants: blank response body")
                onResult(null)
                return
            }

            if (response.status.isSuccess()) {
                SeldaroLogger.d(TAG, "retrieveVariants: success")
                // With the nullable serializer, a body that is the JSON literal null decodes to
                // null and is delivered as a successful null, while malformed JSON throws and
                // reaches the catch, which also delivers null.
                val typedResponse = json
                    .decodeFromString(RetrieveProductVariantResponse.serializer().nullable, responseText)
                delivered = true
                onResult(typedResponse)
            } else {
                // A non-2xx body is dropped without being decoded; only the numeric status reaches
                // the log.
                SeldaroLogger.e(TAG, "retrieveVariants: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (e: CancellationException) {
            // On the JVM the coroutine cancellation type is
            // java.util.concurrent.CancellationException, so this clause lets cancellation stop
            // the coroutine instead of being reported as a null result.
            throw e
        } catch (e: Throwable) {
            // A throw after delivered is set can only come from onResult itself, so it is passed
            // to the caller rather than being treated as a network failure.
            if (delivered) throw e
            SeldaroLogger.e(TAG, "retrieveVariants failed: ${e.message}", e)
            onResult(null)
        }
    }


    override suspend fun createVariant(
        request: CreateProductVariantRequest,
        onResult: (CreateProductVariantResponse?) -> Unit
    ) {
        // All variant operations pass this same path; only the second argument to
        // getRestApiEndPointFor changes between retrieve, create, update and delete.
        val apiRoute = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/variant/", "CREATE_VARIANT")

        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = getSeldaroClient().post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val body = response.bodyAsText()

            if (body.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "createVariant: blank response body")
                onResult(null)
                return
            }

            SeldaroLogger.d("ProductVariantNetwork", "createVariant: success")

            if (response.status.isSuccess()) {
                // The reified type is nullable, so this behaves like the nullable serializer
                // above: a literal null body yields a delivered null and bad JSON falls to the
                // catch.
                val decoded = json.decodeFromString<CreateProductVariantResponse?>(body)
                delivered = true
                onResult(decoded)
            } else {
                SeldaroLogger.e("ProductVariantNetwork", "createVariant: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (e: Throwable) {
            // One Throwable clause with a type test gives the same order as separate catch
            // clauses: cancellation is rethrown first, before the delivered check.
            if (e is CancellationException) throw e
            // Rethrows a failure raised by the callback after delivery, so onResult is not called
            // a second time with null.
            if (delivered) throw e
            SeldaroLogger.e("ProductVariantNetwork", "createVariant failed: ${e.message}", e)
            onResult(null)
        }
    }


    override suspend fun bulkCreateVariants(
        request: BulkCreateProductVariantRequest,
        onResult: (BulkCreateProductVariantResponse?) -> Unit
    ) {
        // Same variant path as the single-item calls; the bulk operation differs only in the
        // second argument and in the request type.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/variant/",
            "BULK_CREATE_VARIANT"
        )
        // Guards against a second callback when onResult throws after receiving the decoded bulk
        // response.
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The full body is buffered without a cap, so a large bulk reply is held in memory in
            // one piece.
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "bulkCreateVariants: blank response body")
                onResult(null); return
            }
            SeldaroLogger.d("ProductVariantNetwork", "bulkCreateVariants: success")
            // An early return replaces the else branch; the status is still only checked after the
            // blank test, so an empty error reply is reported as blank.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "bulkCreateVariants: HTTP ${response.status.value}")
                onResult(null); return
            }
            // Nullable decode: a literal null body is delivered as null with delivered set, and a
            // decode failure is delivered as null through the catch.
            val result = json.decodeFromString<BulkCreateProductVariantResponse?>(body)
            delivered = true
            onResult(result)
        } catch (e: Throwable) {
            // Cancellation must propagate; every other failure is reported as a null result
            if (e is CancellationException) throw e
            // An exception raised by onResult after delivery propagates to the caller rather than
            // being logged as a failed update of the network call.
            if (delivered) throw e
            SeldaroLogger.e("ProductVariantNetwork", "bulkCreateVariants failed: ${e.message}", e)
            onResult(null)
        }
    }


    override suspend fun updateVariant(
        request: UpdateProductVariantRequest,
        onResult: (UpdateProductVariantResponse?) -> Unit
    ) {
        // Resolved before the try block, so a configuration failure escapes as an exception
        // instead of reaching onResult.
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/variant/", "UPDATE_VARIANT")
        // Distinguishes a failure inside the network work, which yields onResult(null), from a
        // throw inside the caller's callback, which is rethrown.
        var delivered = false
        try {
            val idem = IdempotencyKey.fresh()
            // Uses getSeldaroClient() where most methods in this class use the seldaroClient
            // property.
            val response: HttpResponse = getSeldaroClient().post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            if (bodyText.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "updateVariant: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductVariantNetwork", "updateVariant: success")
            // Reached only for a non-blank body; a non-2xx reply is logged with its code and
            // reported as null without decoding.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "updateVariant: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable type argument means a literal null body counts as a delivered result of
            // null.
            val decoded = json.decodeFromString<UpdateProductVariantResponse?>(bodyText)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // Keeps a failure from the caller's own callback from being masked by a second
            // onResult(null).
            if (delivered) throw t
            SeldaroLogger.e("ProductVariantNetwork", "updateVariant failed: ${t.message}", t)
            onResult(null)
        }
    }

    // Network access for product variants. Deleting a variant reports the decoded
    // response, or null on failure, to the caller.

    override suspend fun deleteVariant(
        request: DeleteProductVariantRequest,
        onResult: (DeleteProductVariantResponse?) -> Unit
    ) {
        // Shares the variant path with retrieve, create and update; the delete operation is chosen
        // by the second argument.
        val apiRoute = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/variant/", "DELETE_VARIANT")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()

            // Each attempt sends its own freshly made key, so calling this method again after a
            // failure does not reuse the earlier key.
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val responseBody = response.bodyAsText()
            if (responseBody.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "deleteVariant: blank response body")
                onResult(null)
                return
            }

            SeldaroLogger.d("ProductVariantNetwork", "deleteVariant: success")

            // Non-2xx replies with a body are logged by code and reported as null; their body text
            // is not parsed.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    "ProductVariantNetwork",
                    "deleteVariant: HTTP ${response.status.value}"
                )
                onResult(null)
                return
            }

            // A literal null body decodes to null and is handed on with delivered set to true.
            val result = json.decodeFromString<DeleteProductVariantResponse?>(responseBody)
            delivered = true
            onResult(result)
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            // Only a throw from onResult can arrive here with delivered true, and it is passed up
            // unchanged.
            if (delivered) throw throwable
            SeldaroLogger.e("ProductVariantNetwork", "deleteVariant failed: ${throwable.message}", throwable)
            onResult(null)
        }
    }


    // Posts the variant group request and passes the decoded result, or null on failure, to the callback.
    override suspend fun retrieveGroups(
        request: RetrieveVariantGroupRequest,
        onResult: (RetrieveVariantGroupResponse?) -> Unit,
    ) {
        // Group operations use the variant-group path; the operation is named by the second
        // argument.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/variantGroup/",
            "RETRIEVE_VARIANT_GROUP",
        )
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // The body is a non-null String, so isNullOrBlank gives the same answer as isBlank
            // here.
            if (body.isNullOrBlank()) {
                SeldaroLogger.e(TAG, "retrieveGroups: blank response body")
                onResult(null)
                return
            }
            // In this method the status is checked before the success log line, so that line
            // appears only for 2xx replies with a body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieveGroups: HTTP ${response.status.value}")
                onResult(null); return
            }
            SeldaroLogger.d(TAG, "retrieveGroups: success")
            // Nullable serializer: a literal null body is delivered as null, while malformed JSON
            // reaches the catch and is reported as null there.
            val decoded = json.decodeFromString(RetrieveVariantGroupResponse.serializer().nullable, body)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // A throw raised by the caller's callback after delivery is rethrown rather than
            // turned into onResult(null).
            if (delivered) throw t
            SeldaroLogger.e(TAG, "retrieveGroups failed: ${t.message}", t)
            onResult(null)
        }
    }

    // Network implementation of [IProductVariantNetwork].

    // Posts a new variant group and passes the decoded response, or null on any failure, to onResult.
    override suspend fun createGroup(
        request: CreateVariantGroupRequest,
        onResult: (CreateVariantGroupResponse?) -> Unit
    ) {
        // Same variant-group path as retrieveGroups, with the create operation chosen by the
        // second argument.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/variantGroup/",
            "CREATE_VARIANT_GROUP"
        )
        var delivered = false
        try {
            // The key is made inside the try block, so a failure to create it is reported as
            // onResult(null).
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "createGroup: blank response body")
                onResult(null); return
            }
            SeldaroLogger.d("ProductVariantNetwork", "createGroup: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "createGroup: HTTP ${response.status.value}")
                onResult(null); return
            }
            // Decoding with the nullable serializer means a literal null body reaches onResult as
            // null, counted as delivered.
            val parsed = json.decodeFromString(
                CreateVariantGroupResponse.serializer().nullable, text
            )
            delivered = true
            onResult(parsed)
        } catch (ce: CancellationException) {
            // Listed as its own clause ahead of Throwable, so cancellation can never reach the
            // logging branch below.
            throw ce
        } catch (t: Throwable) {
            // A failure from the callback itself, after delivery, propagates instead of causing a
            // second call with null.
            if (delivered) throw t
            SeldaroLogger.e("ProductVariantNetwork", "createGroup failed: ${t.message}", t)
            onResult(null)
        }
    }


    override suspend fun updateGroup(
        request: UpdateVariantGroupRequest,
        onResult: (UpdateVariantGroupResponse?) -> Unit
    ) {
        // Resolved outside the try block; an exception here is thrown to the caller and onResult
        // is never called.
        val api = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variantGroup/", "UPDATE_VARIANT_GROUP")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(api) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            // An empty body returns null before the status is looked at, whatever the code.
            if (bodyText.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "updateGroup: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductVariantNetwork", "updateGroup: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "updateGroup: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A literal null body is delivered as null; malformed JSON throws and is reported as
            // null by the catch.
            val decoded = json.decodeFromString(UpdateVariantGroupResponse.serializer().nullable, bodyText)
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            // Cancellation must propagate so the coroutine stops.
            if (e is CancellationException) throw e
            // With delivered set, the throw can only come from onResult, so it is rethrown to
            // avoid a second callback.
            if (delivered) throw e
            SeldaroLogger.e("ProductVariantNetwork", "updateGroup failed: ${e.message}", e)
            onResult(null)
        }
    }


    override suspend fun deleteGroup(
        request: DeleteVariantGroupRequest,
        onResult: (DeleteVariantGroupResponse?) -> Unit
    ) {
        // Uses the companion constant, which holds the same path the other group methods pass
        // literally.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            VARIANT_GROUP_PATH,
            "DELETE_VARIANT_GROUP"
        )

        var delivered = false
        try {
            // A new idempotency key is generated for each delete call.
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Read in full without a size cap before any status check.
            val rawBody = response.bodyAsText()
            if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "deleteGroup: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "deleteGroup: success")

            if (!response.status.isSuccess()) {
                // A non-2xx body is not decoded as the expected DTO.
                SeldaroLogger.e(TAG, "deleteGroup: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Nullable reified type: a literal null body yields a delivered null result.
            val decoded = json.decodeFromString<DeleteVariantGroupResponse?>(rawBody)
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            // Prevents a callback that threw after receiving the decoded response from being
            // called again with null.
            if (delivered) throw e
            SeldaroLogger.e(TAG, "deleteGroup failed: ${e.message}", e)
            onResult(null)
        }
    }


    override suspend fun retrieveVariantsAsync(
        request: RetrieveProductVariantRequest,
    ): Result<RetrieveProductVariantResponse> {
        // Created before the try block, so a throw from IdempotencyKey.fresh() leaves this method
        // as an exception rather than as a Result.failure.
        val idempotencyKey = IdempotencyKey.fresh()
        // The tag and method name feed every log line and both error-mapping helpers, so log and
        // error text name the operation.
        val tag = "ProductVariantNetwork"
        val method = "retrieveVariants"
        return try {
            // Unlike the callback methods, endpoint resolution sits inside the try block, so a
            // configuration failure becomes a network_error failure through the last clause.
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/variant/", "RETRIEVE_VARIANT")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is captured before the body is read and is reused as the status of every
            // ApiError.Server built below.
            val code = response.status.value
            // Read a size-capped body before decoding.
            val text = response.readCappedResponseBody(tag, method)
                .getOrElse { return Result.failure(it) }
            when {
                // The status is tested first: any non-2xx reply, even one with an empty body, goes
                // to apiErrorForErrorBody with the text read, so only 2xx replies can yield
                // empty_response or decode_error. The getOrElse above is inline, so its return
                // leaves this method with the read failure.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                    Result.failure(apiErrorForErrorBody(code, text))
                }
                // For example, a 204 reply with no body returns ApiError.Server with code
                // empty_response and status 204 rather than attempting to decode.
                text.isBlank() -> {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                }
                else -> try {
                    // The type is non-nullable here, so a literal null body or one of the wrong
                    // shape throws and becomes decode_error with the real status, such as 200.
                    val decoded = json.decodeFromString<RetrieveProductVariantResponse>(text)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // CancellationException is an Exception, so this clause must come before the
                    // Exception clause or cancellation during decoding would be reported as
                    // decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                }
            }
        } catch (e: CancellationException) {
            throw e // NEVER swallow cancellation
        } catch (e: ResponseException) {
            // Ktor throws ResponseException from the call when response validation rejects a
            // status, so such replies skip the status check above and are mapped by the helper
            // instead.
            Result.failure(e.apiErrorForResponseException(tag, method)) // Ktor 4xx/5xx
        } catch (e: HttpRequestTimeoutException) {
            // Caught ahead of IOException so that, where the timeout type is an I/O exception, it
            // is still reported as ApiError.Timeout and not as a network error.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            // A null exception message falls back to fixed text, so the ApiError message is never
            // null.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Catches everything not matched above, for example a failure resolving the endpoint
            // or serialising the request, and reports it as network_error with the cause attached.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }


    // Every call catches its own throwable(s) and folds them into the `Result`
    // success/failure channels. The variants are:
    //   * `Result.success(response)` — 2xx + decodable body.
    //   * `Result.failure(...)` — non-2xx, error built from the response body.
    //   * `Result.failure(ApiError.Server(code = "empty_response"))` — 2xx but blank body.
    //   * `Result.failure(ApiError.Server(code = "decode_error"))` — 2xx but body unparsable.
    //   * `Result.failure(ApiError.Network(...))` — I/O or any other failure.
    //   * `Result.failure(ApiError.Timeout(...))` — request timeout.
    //
    // Cancellation is rethrown.

    suspend fun createVariantAsync(
        request: CreateProductVariantRequest
    ): Result<CreateProductVariantResponse> {
        // A fresh key for every call, sent with the request.
        val idempotencyKey = IdempotencyKey.fresh()
        // These two names are passed to readCappedResponseBody and apiErrorForResponseException as
        // well as the log lines.
        val tag = "ProductVariantNetwork"
        val fn = "createVariant"

        return try {
            // The client is read once into a local, so the whole call uses that one instance.
            val client = seldaroClient

            // Named arguments make the two parts explicit: the shared variant path and the
            // operation name passed as state.
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                path = "/api/inventory/variant/",
                state = "CREATE_VARIANT",
            )

            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Used as the status of every Server error below, so an empty or undecodable reply
            // carries its real code.
            val httpStatus = response.status.value

            // The body read returns a Result; a failure here is handed to the caller as it is,
            // without being wrapped again.
            val bodyResult = readCappedResponseBody(response, tag = tag, fn = fn)
            // Returning on a failure first means the getOrThrow on the next line can only see a
            // success and never throws.
            bodyResult.exceptionOrNull()?.let {
                return Result.failure(it)
            }

            val body = bodyResult.getOrThrow()

            // A non-2xx body is passed to apiErrorForErrorBody as read, which builds the error
            // from that text.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpCode = httpStatus, body = body))
            }

            // Reached only for 2xx replies; this check keeps an empty body from being handed to
            // the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = httpStatus
                    )
                )
            }

            // Decode the success payload.
            try {
                // Non-nullable decode: a literal null body fails and is reported as decode_error.
                val decoded = json.decodeFromString<CreateProductVariantResponse>(body)

                SeldaroLogger.d(tag, "$fn: success")
                Result.success(decoded)

            } catch (e: CancellationException) {
                // Must precede the Exception clause, since CancellationException is an Exception
                // and would otherwise become decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", throwable = e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = httpStatus
                    )
                )
            }

        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Handles statuses the client rejects by throwing, before the response ever reaches
            // the code above.
            Result.failure(apiErrorForResponseException(e = e, tag = tag, fn = fn))
        } catch (e: HttpRequestTimeoutException) {
            // Placed before the IOException clause so a timeout is still reported as
            // ApiError.Timeout.
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", throwable = e)
            Result.failure(
                ApiError.Timeout(cause = e, message = e.message ?: "Request timed out")
            )
        } catch (e: IOException) {
            // I/O failures carry their cause and fall back to fixed text when the message is null.
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", throwable = e)
            Result.failure(
                ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error")
            )
        } catch (t: Throwable) {
            // Last catch-all; any remaining throwable becomes network_error rather than escaping
            // the method.
            SeldaroLogger.e(tag, "$fn failed: ${t.message}", throwable = t)
            Result.failure(
                ApiError.Network(code = "network_error", cause = t, message = t.message ?: "Network request failed")
            )
        }
    }

    // Creates product variants in bulk. The request carries a fresh idempotency key;
    // the reply, or any kind of failure, is mapped to a Result.
    override suspend fun bulkCreateVariantsAsync(
        request: BulkCreateProductVariantRequest
    ): Result<BulkCreateProductVariantResponse> {
        // The key is created once per call outside the try block, so a throw from fresh() is not
        // turned into a Result.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductVariantNetwork"
        val method = "bulkCreateVariants"
        return try {
            // The endpoint is resolved inline inside the try block, so a lookup failure is
            // reported as network_error.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variant/", "BULK_CREATE_VARIANT")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Kept for the error objects built inside the fold below.
            val httpCode = response.status.value
            // fold picks the outcome: onSuccess turns the body into the final Result, and
            // onFailure passes a failed read through. A cancellation thrown inside onSuccess
            // propagates out of fold to the outer clause, which rethrows it.
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        // A non-2xx reply is mapped from its body text even when that text is
                        // empty.
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", httpCode)
                        )
                    } else {
                        try {
                            // Explicit non-nullable serializer: a literal null or wrongly shaped
                            // body fails and becomes decode_error with the reply's status.
                            val decoded = json.decodeFromString(BulkCreateProductVariantResponse.serializer(), body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Rethrown here as well, so cancellation is not absorbed by the
                            // Exception clause next to it.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    httpCode
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Statuses the client rejects by throwing are mapped by the helper, which receives the
            // exception, tag and method name.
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
    }


    /**
     * Sends a variant update over HTTP and maps every outcome to a Result.
     */
    override suspend fun updateVariantAsync(
        request: UpdateProductVariantRequest
    ): Result<UpdateProductVariantResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        // This local shadows the companion TAG and holds the same text, so log lines match the
        // other methods.
        val TAG = "ProductVariantNetwork"
        val method = "updateVariant"
        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variant/","UPDATE_VARIANT")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value
            // The capped read yields a Result instead of throwing for read problems.
            val bodyResult = response.readCappedResponseBody(TAG, method)
            // getOrElse is inline, so this return exits updateVariantAsync itself with the read
            // failure.
            val bodyText = bodyResult.getOrElse { return Result.failure(it) }

            // Non-2xx status: map the error body to an ApiError.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, bodyText))
            }

            if (bodyText.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = httpCode
                    )
                )
            }

            // try is used as an expression; the catch returns early, so parsed always holds a
            // decoded response after this block.
            val parsed = try {
                json.decodeFromString(UpdateProductVariantResponse.serializer(), bodyText)
            } catch (ce: CancellationException) {
                // Comes before the Exception clause so cancellation during decoding is not
                // reported as decode_error.
                throw ce
            } catch (decodeError: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${decodeError.message}", decodeError)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decodeError.message}",
                        status = httpCode
                    )
                )
            }

            SeldaroLogger.d(TAG, "$method: success")
            Result.success(parsed)
        } catch (ce: CancellationException) {
            // Always rethrow cancellation so structured concurrency works.
            throw ce
        } catch (responseException: ResponseException) {
            // Errors raised by the client's own status validation are mapped here instead of by
            // the status check above.
            Result.failure(responseException.apiErrorForResponseException(TAG, method))
        } catch (timeout: HttpRequestTimeoutException) {
            // Placed before the IOException clause so timeouts keep their own ApiError type.
            SeldaroLogger.e(TAG, "$method timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (io: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${io.message}", io)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io
                )
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }

    // Network calls for product variants. The variant deletion call posts the
    // request with an idempotency key and turns the response, or any failure,
    // into a Result.

    override suspend fun deleteVariantAsync(
        request: DeleteProductVariantRequest,
    ): Result<DeleteProductVariantResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductVariantNetwork"
        val method = "deleteVariant"
        // The endpoint is resolved inside the try block, so a lookup failure becomes a
        // network_error result.
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variant/", "DELETE_VARIANT")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured before the body is read and reused for every error built below.
            val httpCode = response.status.value
            // A failed body read is passed through unchanged
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            // This if/else chain is the value of the try expression, so each branch's Result is
            // what the method returns.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // Non-nullable decode: a literal null body or a mismatched shape becomes
                    // decode_error.
                    val decoded = json.decodeFromString<DeleteProductVariantResponse>(body)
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
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Client-side status validation failures are mapped by the helper with this method's
            // name.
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
    }


    /**
     * Posts a variant group request and maps the response or failure to a Result.
     */
    override suspend fun retrieveGroupsAsync(
        request: RetrieveVariantGroupRequest
    ): Result<RetrieveVariantGroupResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductVariantNetwork"
        return try {
            // Group retrieval uses the variant-group path, with the operation selected by the
            // second argument.
            val urlString = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/variantGroup/", "RETRIEVE_VARIANT_GROUP")
            // The URL is set inside the request builder instead of being passed to post; both
            // forms target the same address.
            val response = seldaroClient.post {
                this.url(urlString)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The method name is passed as a literal here and repeated in each log line and helper
            // call below.
            val body = response.readCappedResponseBody(tag, "retrieveGroups")
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "retrieveGroups: HTTP error ($httpCode)")
                return Result.failure(
                    apiErrorForErrorBody(httpCode, body)
                )
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "retrieveGroups: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            // The final try is the last expression of the outer try, so its Result is the value
            // the method returns.
            try {
                val parsed = json.decodeFromString<RetrieveVariantGroupResponse>(body)
                SeldaroLogger.d(tag, "retrieveGroups: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "retrieveGroups: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Uses the same literal method name as the log lines, so error and log text agree.
            Result.failure(apiErrorForResponseException(e, tag, "retrieveGroups"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "retrieveGroups timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "retrieveGroups I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "retrieveGroups failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
    }


    /**
     * Uses the companion TAG and the literal name createGroup for every log line and helper call
     * in this method.
     */
    override suspend fun createGroupAsync(request: CreateVariantGroupRequest): Result<CreateVariantGroupResponse> {
        // Fresh idempotency key sent with this request.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variantGroup/", "CREATE_VARIANT_GROUP")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Reused as the status of the empty_response and decode_error failures.
            val httpCode = response.status.value
            // The body is read with a size cap; a failed read is returned as is.
            val bodyResult = response.readCappedResponseBody(TAG, "createGroup")
            // The inline getOrElse return exits createGroupAsync with the read failure as it is.
            val raw = bodyResult.getOrElse { return Result.failure(it) }

            // A non-2xx reply is turned into an ApiError from its body before any blank check, so
            // an empty error body still goes to the helper.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "createGroup: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, raw))
            }
            // Only 2xx replies get here; an empty one becomes empty_response with the real status.
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "createGroup: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode))
            }
            try {
                // Non-nullable serializer: a body that does not decode to the response type
                // becomes decode_error.
                val decoded = json.decodeFromString(CreateVariantGroupResponse.serializer(), raw)
                SeldaroLogger.d(TAG, "createGroup: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "createGroup: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = httpCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Client-thrown status failures are mapped through the extension form of the helper.
            Result.failure(e.apiErrorForResponseException(TAG, "createGroup"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "createGroup timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "createGroup I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "createGroup failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }




    // Posts a variant group update and maps the response or any failure to a Result.
    suspend fun updateGroupAsync(request: UpdateVariantGroupRequest): Result<UpdateVariantGroupResponse> {
        // The operation name feeds log lines and both error helpers; the tag comes from the
        // companion.
        val fn = "updateGroup"
        // Made outside the try block, so a throw from fresh() escapes rather than becoming a
        // Result.failure.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // Read once so the single post below uses that one client instance.
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/variantGroup/", "UPDATE_VARIANT_GROUP",
            )

            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Used as the status of every ApiError built from this reply.
            val status = response.status.value

            // The named lambda parameter cause is the read failure, returned from the method
            // unchanged through the inline getOrElse.
            val rawBody = response.readCappedResponseBody(TAG, fn).getOrElse { cause ->
                return Result.failure(cause)
            }

            // Status before blank: a non-2xx reply is always mapped from its body text, empty or
            // not.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$fn: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, rawBody))
            }

            // Guard before decodeFromString so an empty 2xx body can't escape as a raw
            // SerializationException.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "$fn: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }

            try {
                // Non-nullable decode: a literal null body throws and is reported as decode_error
                // with the 2xx status.
                val envelope = json.decodeFromString<UpdateVariantGroupResponse>(rawBody)
                SeldaroLogger.d(TAG, "$fn: success")
                Result.success(envelope)
            } catch (ce: CancellationException) {
                // Precedes the Exception clause so cancellation during decoding is not turned into
                // decode_error.
                throw ce
            } catch (ex: Exception) {
                SeldaroLogger.e(TAG, "$fn: 2xx body failed to decode: ${ex.message}", ex)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${ex.message}", status))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (ex: ResponseException) {
            // Status failures that the client throws are mapped by the helper with this method's
            // name.
            Result.failure(ex.apiErrorForResponseException(TAG, fn))
        } catch (ex: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$fn timed out: ${ex.message}", ex)
            Result.failure(ApiError.Timeout(message = ex.message ?: "Request timed out", cause = ex))
        } catch (ex: IOException) {
            SeldaroLogger.e(TAG, "$fn I/O error: ${ex.message}", ex)
            Result.failure(ApiError.Network(code = "network_error", message = ex.message ?: "Network I/O error", cause = ex))
        } catch (ex: Throwable) {
            SeldaroLogger.e(TAG, "$fn failed: ${ex.message}", ex)
            Result.failure(ApiError.Network(code = "network_error", message = ex.message ?: "Network request failed", cause = ex))
        }
    }


    override suspend fun deleteGroupAsync(request: DeleteVariantGroupRequest): Result<DeleteVariantGroupResponse> {
        // The tag and method name are passed to every log line and both error-mapping helpers.
        val tag = "ProductVariantNetwork"
        val method = "deleteGroup"
        // Created before the try block, so only failures after this point are folded into a
        // Result.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // Inside the try block, so an endpoint lookup failure becomes network_error through
            // the last clause.
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/variantGroup/",
                "DELETE_VARIANT_GROUP",
            )
            // The status code is read before the body is consumed.
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Reused as the status in the empty_response and decode_error failures.
            val code = response.status.value
            // The inline getOrElse returns the read failure from deleteGroupAsync directly.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }

            // Any non-2xx reply is mapped from its body text, even when that text is empty.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }

            // Only 2xx replies reach this check; an empty one is reported as empty_response with
            // its code.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = code))
            }
            // The inner try is returned directly; its clauses yield either the decoded success or
            // a decode_error failure.
            return try {
                val decoded = json.decodeFromString<DeleteVariantGroupResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Must come before the Exception clause, since CancellationException is an
                // Exception.
                throw e
            } catch (e: Exception) {
                // 2xx but undecodable body: report the actual HTTP code.
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = code))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Handles statuses the client rejects by throwing, mapped through the extension form
            // of the helper.
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            // I/O failures become network_error, with fixed fallback text when the exception has
            // no message.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }
}
