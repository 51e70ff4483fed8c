/*
 * Sends retrieve, create, update and delete requests for product bundles as JSON POSTs to the same
 * REST path. SeldaroConfig picks the endpoint from an operation key, and each request carries an
 * Idempotency-Key header. Every operation comes in two forms. The callback form implements
 * IProductBundleNetwork and reports any failure as a null result. The Async form returns a Result
 * whose failure is an ApiError for an HTTP status, an empty body, a decode error, a timeout or
 * another exception. All eight methods share the json decoder and seldaroClient and keep no other
 * state, so they can be called in any order. Coroutine cancellation is always rethrown rather than
 * turned into a failure.
 */
package com.seldaro.commerce.feature.bundle.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.bundle.network.CreateProductBundleRequest
import com.seldaro.core.feature.bundle.network.CreateProductBundleResponse
import com.seldaro.core.feature.bundle.network.DeleteProductBundleRequest
import com.seldaro.core.feature.bundle.network.DeleteProductBundleResponse
import com.seldaro.core.feature.bundle.network.RetrieveProductBundleRequest
import com.seldaro.core.feature.bundle.network.RetrieveProductBundleResponse
import com.seldaro.core.feature.bundle.network.UpdateProductBundleRequest
import com.seldaro.core.feature.bundle.network.UpdateProductBundleResponse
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

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Stateless apart from the shared decoder, so one instance can serve concurrent calls from several
 * coroutines.
 */
class ProductBundleNetwork : IProductBundleNetwork {

    companion object {
        private const val TAG = "ProductBundleNetwork"

        /**
         * Resolves the instance from the global Koin container, so Koin must already be started
         * with a ProductBundleNetwork definition, or the lookup throws. Whether each call returns
         * the same object depends on how that definition is declared.
         */
        fun shared(): ProductBundleNetwork {
            return KoinPlatform.getKoin().get<ProductBundleNetwork>()
        }
    }

    /**
     * Public decoder used by every method here to turn the response text into the typed response.
     */
    val json = AppJson.json

    /**
     * Callback form of retrieve. onResult is called exactly once on normal completion, with the
     * decoded response or with null. Null covers a blank body, a non-2xx status, a JSON null body
     * and any thrown exception, so callers cannot tell these cases apart. Use retrieveAsync when
     * the cause matters.
     */
    override suspend fun retrieve(
        request: RetrieveProductBundleRequest,
        onResult: (RetrieveProductBundleResponse?) -> Unit
    ) {
        // Looked up outside the try, so an exception from the config lookup reaches the caller
        // instead of becoming onResult(null).
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/bundle/", "RETRIEVE_BUNDLE")
        // Declared outside the try so the final onResult call can read it. Every catch path
        // returns first, so it is always assigned when that call runs.
        val parsed: RetrieveProductBundleResponse?
        try {
            val idemKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            // The body is read before the status check. A 2xx reply with an empty body, such as a
            // 204, therefore yields null here, not a decode attempt.
            val body = response.bodyAsText()
            if (body.isNullOrBlank()) {
                SeldaroLogger.e(TAG, "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "retrieve: success")
            // Any non-2xx status yields null, and the error body is dropped. For example, a 409
            // with a JSON error message still gives onResult(null).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer makes a literal null body decode to a null result without an
            // error log. Malformed JSON throws instead and is handled by the catch below.
            parsed = json.decodeFromString(
                RetrieveProductBundleResponse.serializer().nullable,
                body
            )
        } catch (e: Throwable) {
            // Cancellation must propagate, or a cancelled coroutine would carry on and report null
            // as if the request had failed.
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
            onResult(null)
            return
        }
        // Kept outside the try so that an exception thrown by the callback reaches the caller,
        // instead of being logged and causing a second onResult(null).
        onResult(parsed)
    }

    /**
     * Same flow as retrieve, but it posts a CreateProductBundleRequest under the CREATE_BUNDLE
     * operation key. Null again stands for every failure kind, so a create that failed cannot be
     * told from one whose result could not be decoded.
     */
    override suspend fun create(
        request: CreateProductBundleRequest,
        onResult: (CreateProductBundleResponse?) -> Unit
    ) {
        // Only the operation key differs from the other three methods. The path string is
        // identical for all four.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/bundle/", "CREATE_BUNDLE")
        val parsed: CreateProductBundleResponse?
        try {
            // A key is obtained for each call and not stored, so a repeat call obtains its own
            // rather than reusing one held here.
            val idemKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isNullOrBlank()) {
                SeldaroLogger.e(TAG, "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A body of null decodes to a null result here, which the callback cannot tell apart
            // from a transport failure.
            parsed = json.decodeFromString(
                CreateProductBundleResponse.serializer().nullable,
                body
            )
        } catch (e: Throwable) {
            // Rethrown before logging, so cancellation is neither logged as an error nor reported
            // through onResult.
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(parsed)
    }

    /**
     * Callback form of update, with the same null-on-any-failure contract as retrieve, under the
     * UPDATE_BUNDLE operation key.
     */
    override suspend fun update(
        request: UpdateProductBundleRequest,
        onResult: (UpdateProductBundleResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/bundle/", "UPDATE_BUNDLE")
        val parsed: UpdateProductBundleResponse?
        try {
            val idemKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            // An empty body ends the call before the status is inspected, so a blank error
            // response is logged as a null payload rather than as an HTTP error.
            val body = response.bodyAsText()
            if (body.isNullOrBlank()) {
                SeldaroLogger.e(TAG, "update: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoding errors from a 2xx body are not reported separately. They fall into the
            // general catch and become null.
            parsed = json.decodeFromString(
                UpdateProductBundleResponse.serializer().nullable,
                body
            )
        } catch (e: Throwable) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(parsed)
    }

    /**
     * Callback form of delete. Like the others it uses POST with a JSON body, not an HTTP DELETE,
     * under the DELETE_BUNDLE operation key.
     */
    override suspend fun delete(
        request: DeleteProductBundleRequest,
        onResult: (DeleteProductBundleResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/bundle/", "DELETE_BUNDLE")
        val parsed: DeleteProductBundleResponse?
        try {
            val idemKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isNullOrBlank()) {
                SeldaroLogger.e(TAG, "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "delete: success")
            // A non-2xx status means the bundle state on the server is unknown to the caller; only
            // null is reported.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            parsed = json.decodeFromString(
                DeleteProductBundleResponse.serializer().nullable,
                body
            )
        } catch (e: Throwable) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
            onResult(null)
            return
        }
        // Reached only after a 2xx status with a non-blank body that decoded without throwing.
        onResult(parsed)
    }

    /**
     * Result-based retrieve, checked in this order. A body-read failure is passed through
     * unchanged. A non-2xx status becomes the error mapped from its body. A blank 2xx body becomes
     * an empty_response error. A body that cannot be decoded becomes a decode_error. Thrown
     * exceptions become ApiError values by type. On success the Result holds a non-null response.
     */
    suspend fun retrieveAsync(
        request: RetrieveProductBundleRequest
    ): Result<RetrieveProductBundleResponse> {
        // Created before the try, so an exception from IdempotencyKey.fresh() propagates instead
        // of becoming a Result failure.
        val idemKey = IdempotencyKey.fresh()
        return try {
            // Inside the try here, unlike the callback form, so a failing endpoint lookup ends up
            // in the catch-all as a network_error.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/bundle/", "RETRIEVE_BUNDLE")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val status = response.status
            // The return inside getOrElse leaves retrieveAsync itself. A failed body read is
            // returned as-is, and the status is never examined.
            val responseString = response.readCappedResponseBody(TAG, "retrieve").getOrElse { return Result.failure(it) }
            // The error body goes to apiErrorForErrorBody together with the status, even when that
            // body is blank. For example, a 500 with an empty body is still mapped from the 500.
            if (!status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP error (${status.value})")
                Result.failure(apiErrorForErrorBody(status.value, responseString))
            } else {
                // Example: a 204 reply gives a failure of ApiError.Server("empty_response",
                // "Server returned empty response", 204).
                if (responseString.isNullOrBlank()) {
                    SeldaroLogger.e(TAG, "retrieve: blank response body")
                    Result.failure(
                        ApiError.Server(
                            "empty_response",
                            "Server returned empty response",
                            status.value
                        )
                    )
                } else {
                    // The non-nullable serializer means a literal null body throws here and
                    // becomes a decode_error, whereas retrieve would report it as a plain null.
                    try {
                        Result.success(
                            json.decodeFromString(
                                kotlinx.serialization.serializer<RetrieveProductBundleResponse>(),
                                responseString
                            )
                        ).also { SeldaroLogger.d(TAG, "retrieve: success") }
                    } catch (decodeError: kotlinx.coroutines.CancellationException) {
                        // This catch must stay before the Exception catch, because
                        // CancellationException is itself an Exception and would otherwise be
                        // reported as a decode_error.
                        throw decodeError
                    } catch (decodeError: Exception) {
                        // The HTTP status is kept on the error, so a 200 with malformed JSON
                        // becomes decode_error carrying 200.
                        SeldaroLogger.e(TAG, "retrieve: 2xx body failed to decode: ${decodeError.message}", decodeError)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${decodeError.message}",
                                status.value
                            )
                        )
                    }
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Listed first so that none of the broader catches below turn cancellation into a
            // failure.
            throw e
        } catch (e: ResponseException) {
            // Reached only if the client throws on the response status. The shared helper builds
            // the ApiError from that exception.
            Result.failure(apiErrorForResponseException(e, TAG, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            // Must stay above the IOException catch. Ktor's timeout exception is an IOException
            // subtype and would otherwise be reported as network_error.
            SeldaroLogger.e(TAG, "retrieve timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Connection and stream failures become ApiError.Network with code network_error. If
            // the exception has no message, a fixed default is used.
            SeldaroLogger.e(TAG, "retrieve I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Catch-all for anything not matched above, such as a request body that fails to
            // serialize. It also reports network_error, but with its own default message.
            SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Result-based create, with the same ordered checks as retrieveAsync under the CREATE_BUNDLE
     * key. A non-null response is returned only after a 2xx status with a decodable body.
     */
    suspend fun createAsync(
        request: CreateProductBundleRequest
    ): Result<CreateProductBundleResponse> {
        // Obtained for each call and not retained, like the key in every other method here.
        val idemKey = IdempotencyKey.fresh()
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/bundle/", "CREATE_BUNDLE")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val status = response.status
            // The operation label passed here is used by the helper when it logs read failures.
            val responseString = response.readCappedResponseBody(TAG, "create").getOrElse { return Result.failure(it) }
            if (!status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP error (${status.value})")
                Result.failure(apiErrorForErrorBody(status.value, responseString))
            } else {
                // A 2xx status with no content is treated as a failure, because the create
                // response type has to be decoded from the body.
                if (responseString.isNullOrBlank()) {
                    SeldaroLogger.e(TAG, "create: blank response body")
                    Result.failure(
                        ApiError.Server(
                            "empty_response",
                            "Server returned empty response",
                            status.value
                        )
                    )
                } else {
                    try {
                        Result.success(
                            json.decodeFromString(
                                kotlinx.serialization.serializer<CreateProductBundleResponse>(),
                                responseString
                            )
                        ).also { SeldaroLogger.d(TAG, "create: success") }
                    } catch (decodeError: kotlinx.coroutines.CancellationException) {
                        // Kept ahead of the Exception catch so cancellation during decoding is not
                        // mistaken for a bad body.
                        throw decodeError
                    } catch (decodeError: Exception) {
                        SeldaroLogger.e(TAG, "create: 2xx body failed to decode: ${decodeError.message}", decodeError)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${decodeError.message}",
                                status.value
                            )
                        )
                    }
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The TAG and operation name are passed so the helper can attribute its log line to
            // this call.
            Result.failure(apiErrorForResponseException(e, TAG, "create"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "create timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "create I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Result-based update under the UPDATE_BUNDLE key. It follows the same order of checks and the
     * same error mapping as retrieveAsync.
     */
    suspend fun updateAsync(
        request: UpdateProductBundleRequest
    ): Result<UpdateProductBundleResponse> {
        val idemKey = IdempotencyKey.fresh()
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/bundle/", "UPDATE_BUNDLE")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val status = response.status
            // The body is read before the status is checked, so both branches below see the same
            // text.
            val responseString = response.readCappedResponseBody(TAG, "update").getOrElse { return Result.failure(it) }
            if (!status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP error (${status.value})")
                Result.failure(apiErrorForErrorBody(status.value, responseString))
            } else {
                // Reached only for a 2xx status. A blank body then becomes a Server error carrying
                // that status.
                if (responseString.isNullOrBlank()) {
                    SeldaroLogger.e(TAG, "update: blank response body")
                    Result.failure(
                        ApiError.Server(
                            "empty_response",
                            "Server returned empty response",
                            status.value
                        )
                    )
                } else {
                    try {
                        Result.success(
                            json.decodeFromString(
                                kotlinx.serialization.serializer<UpdateProductBundleResponse>(),
                                responseString
                            )
                        ).also { SeldaroLogger.d(TAG, "update: success") }
                    } catch (decodeError: kotlinx.coroutines.CancellationException) {
                        throw decodeError
                    } catch (decodeError: Exception) {
                        // The decoder's message is copied into the ApiError text, so callers see
                        // why the decode failed.
                        SeldaroLogger.e(TAG, "update: 2xx body failed to decode: ${decodeError.message}", decodeError)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${decodeError.message}",
                                status.value
                            )
                        )
                    }
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "update"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "update timed out: ${e.message}", e)
            // The timeout error keeps the original exception as its cause, and uses a fixed
            // message when that exception has none.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "update I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Result-based delete, sent as a POST under the DELETE_BUNDLE key. It uses the same checks and
     * error mapping as retrieveAsync.
     */
    suspend fun deleteAsync(
        request: DeleteProductBundleRequest
    ): Result<DeleteProductBundleResponse> {
        val idemKey = IdempotencyKey.fresh()
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/bundle/", "DELETE_BUNDLE")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val status = response.status
            // A read failure returns at once, so no HTTP status error is logged for it.
            val responseString = response.readCappedResponseBody(TAG, "delete").getOrElse { return Result.failure(it) }
            if (!status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP error (${status.value})")
                // The mapping of non-2xx bodies is shared with the other three Async methods
                // through apiErrorForErrorBody.
                Result.failure(apiErrorForErrorBody(status.value, responseString))
            } else {
                if (responseString.isNullOrBlank()) {
                    SeldaroLogger.e(TAG, "delete: blank response body")
                    Result.failure(
                        ApiError.Server(
                            "empty_response",
                            "Server returned empty response",
                            status.value
                        )
                    )
                } else {
                    // Decoding gets its own try so a bad 2xx body is reported as a Server
                    // decode_error and not as a Network error.
                    try {
                        Result.success(
                            json.decodeFromString(
                                kotlinx.serialization.serializer<DeleteProductBundleResponse>(),
                                responseString
                            )
                        ).also { SeldaroLogger.d(TAG, "delete: success") }
                    } catch (decodeError: kotlinx.coroutines.CancellationException) {
                        throw decodeError
                    } catch (decodeError: Exception) {
                        SeldaroLogger.e(TAG, "delete: 2xx body failed to decode: ${decodeError.message}", decodeError)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${decodeError.message}",
                                status.value
                            )
                        )
                    }
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Converts the client's response exception through the shared helper, the same way as
            // in the other three Async methods.
            Result.failure(apiErrorForResponseException(e, TAG, "delete"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "delete timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "delete I/O error: ${e.message}", e)
            // Carries the original exception as the cause, so the underlying I/O failure stays
            // available to callers.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // This and the other catch-alls log the exception before wrapping it, so the stack
            // trace is logged even though callers receive only a Result.
            SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
