package com.seldaro.commerce.feature.address.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.address.network.CreateAddressRequest
import com.seldaro.core.feature.address.network.CreateAddressResponse
import com.seldaro.core.feature.address.network.DeleteAddressRequest
import com.seldaro.core.feature.address.network.DeleteAddressResponse
import com.seldaro.core.feature.address.network.FindZipCodeRequest
import com.seldaro.core.feature.address.network.FindZipCodeResponse
import com.seldaro.core.feature.address.network.RetrieveAddressRequest
import com.seldaro.core.feature.address.network.RetrieveAddressResponse
import com.seldaro.core.feature.address.network.UpdateAddressRequest
import com.seldaro.core.feature.address.network.UpdateAddressResponse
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Each operation has a callback form and a suspend *Async form that returns Result. The callback
 * forms only launch the suspend form on the class's own scope. This class never cancels that
 * scope, so a launched request runs to completion even after its caller is gone, and the callback
 * may still fire.
 */
class AddressNetwork: IAddressNetwork {
    override fun create(
        request: CreateAddressRequest,
        onResult: (CreateAddressResponse?) -> Unit
    ) {
        // onResult gets null on failure, so a caller needs
        // createAsync to see the ApiError. The callback runs on a Dispatchers.Default thread, not
        // the caller's. An exception thrown by onResult is outside the Result handling, so it
        // escapes the coroutine and reaches the scope's logging handler.
        scope.launch {
            onResult(createAsync(request).getOrNull())
        }
    }

    override fun update(
        request: UpdateAddressRequest,
        onResult: (UpdateAddressResponse?) -> Unit
    ) {
        // Same contract as create: the callback fires with null on failure, on a Default thread.
        scope.launch {
            onResult(updateAsync(request).getOrNull())
        }
    }

    override fun retrieve(
        request: RetrieveAddressRequest,
        onResult: (RetrieveAddressResponse?) -> Unit
    ) {
        // Same contract as create: the callback fires with null on failure, on a Default thread.
        scope.launch {
            onResult(retrieveAsync(request).getOrNull())
        }
    }

    override fun delete(
        request: DeleteAddressRequest,
        onResult: (DeleteAddressResponse?) -> Unit
    ) {
        // Same contract as create: the callback fires with null on failure, on a Default thread.
        scope.launch {
            onResult(deleteAsync(request).getOrNull())
        }
    }

    override fun findPinCode(
        request: FindZipCodeRequest,
        onResult: (FindZipCodeResponse?) -> Unit
    ) {
        // Same contract as create: the callback fires with null on failure, on a Default thread.
        scope.launch {
            onResult(findPinCodeAsync(request).getOrNull())
        }
    }

    companion object {
        /**
         * Resolves the instance from the global Koin container. This throws if Koin has not been
         * started or no AddressNetwork definition is registered. Whether repeated calls return the
         * same object depends on how the module declares it.
         */
        fun shared(): AddressNetwork = KoinPlatform.getKoin().get()

        private const val TAG = "AddressNetwork"
    }
    /**
     * All five operations decode through this one shared AppJson configuration, so decoding
     * behaviour is changed there, not per method.
     */
    val json: Json = AppJson.json

    // SupervisorJob — one child's failure doesn't cancel siblings
    // loggingExceptionHandler — logs any uncaught throwable that
    //   escapes a launched coroutine
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * Issues a `create` API request and decodes the successful envelope on 2xx.
     *
     * Mechanics:
     *  - POST with `Content-Type: application/json`.
     *  - `Idempotency-Key` header — generated per call via
     *    [IdempotencyKey.fresh].
     *  - Body: the [request].
     */
    suspend fun createAsync(request: CreateAddressRequest): Result<CreateAddressResponse> {
        // The key is generated once per call, before the request. Calling createAsync again with
        // the same request therefore sends a different key rather than repeating the first one.
        val idempotencyKey = IdempotencyKey.fresh()
        // This is only a label for log lines and error mapping. The URL segment is passed
        // separately below.
        val method = "create"
        return try {
            // Every operation, including retrieve and delete, is sent as a POST to /api/address/
            // plus an operation segment, with the request serialized as the JSON body.
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/address/", "create")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The status is captured up front so every branch, including decode failures, reports
            // the real code.
            val httpCode = response.status.value
            // The body is read before the status is checked so that error bodies reach
            // apiErrorForErrorBody as well. If reading fails, the non-local return in getOrElse
            // hands that failure straight back from createAsync. It skips both the status branches
            // and the catch blocks below.
            val body = response.readCappedResponseBody(TAG, method).getOrElse { return Result.failure(it) }

            when {
                // Any status outside 200..299 takes this branch, and it is tested before the blank
                // check. For example, a 404 with an empty body goes to apiErrorForErrorBody(404,
                // "") rather than being reported as empty_response.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                    // Route non-2xx HTTP responses through the canonical
                    // ApiError mapper.
                    Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                // isBlank also matches whitespace-only bodies. For example, a 204 No Content lands
                // here as empty_response with status 204, even though it is a success code.
                body.isBlank() -> {
                    SeldaroLogger.e(TAG, "$method: blank response body")
                    // 2xx with no body surfaces as a structured ApiError
                    // instead of decoding an empty string.
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            status = httpCode,
                        )
                    )
                }
                else -> try {
                    // decodeFromString throws SerializationException, an IllegalArgumentException,
                    // for malformed JSON or JSON that does not match the response type. The catch
                    // below reports that as decode_error.
                    val decoded = json.decodeFromString<CreateAddressResponse>(body)
                    SeldaroLogger.d(TAG, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // On the JVM, kotlinx.coroutines' CancellationException is this
                    // java.util.concurrent class, which extends IllegalStateException. Without
                    // this rethrow, the catch (e: Exception) below would turn cancellation into
                    // decode_error.
                    throw e
                } catch (e: Exception) {
                    // Undecodable bodies surface as a structured
                    // ApiError.Server with code `decode_error`.
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            status = httpCode,
                        )
                    )
                }
            }
        } catch (throwable: CancellationException) {
            // Cooperative cancellation must propagate up the coroutine
            // tree — never convert scope cancellation into a typed
            // ApiError.
            throw throwable
        } catch (throwable: ResponseException) {
            // Ktor throws ResponseException for a non-2xx status only when response validation is
            // enabled on the client. Otherwise the non-2xx response arrives normally and takes the
            // isSuccess branch above. Either path ends as an ApiError.
            Result.failure(apiErrorForResponseException(throwable, TAG, method))
        } catch (throwable: HttpRequestTimeoutException) {
            // Typed timeout — preserves the `Timeout` variant so call
            // sites can branch on it without substring-matching the
            // message string.
            SeldaroLogger.e(TAG, "$method timed out: ${throwable.message}", throwable)
            // In Ktor, HttpRequestTimeoutException is an IOException. This clause must stay above
            // the IOException one, or timeouts would be reported as ApiError.Network.
            Result.failure(
                ApiError.Timeout(
                    message = throwable.message ?: "Request timed out",
                    cause = throwable,
                )
            )
        } catch (throwable: IOException) {
            // Transport-level failure (DNS, connection reset, mid-flight
            // disconnect on a body stream).
            SeldaroLogger.e(TAG, "$method I/O error: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network I/O error",
                    cause = throwable,
                )
            )
        } catch (throwable: Throwable) {
            // Last-ditch catch for any other throwable.
            SeldaroLogger.e(TAG, "$method failed: ${throwable.message}", throwable)
            // Anything not matched above, including Error subclasses, ends as ApiError.Network
            // with code network_error, and the original throwable is kept as cause.
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network request failed",
                    cause = throwable,
                )
            )
        }
    }

    /**
     * Issues a `update` API request and decodes the successful envelope on 2xx.
     *
     * Mechanics:
     *  - POST with `Content-Type: application/json`.
     *  - `Idempotency-Key` header — generated per call via
     *    [IdempotencyKey.fresh].
     *  - Body: the [request].
     */
    suspend fun updateAsync(request: UpdateAddressRequest): Result<UpdateAddressResponse> {
        // Same steps and error mapping as createAsync, with a fresh key per call. Only the
        // endpoint segment and the response type differ.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "update"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/address/", "update")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value
            val body = response.readCappedResponseBody(TAG, method).getOrElse { return Result.failure(it) }

            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                    // Route non-2xx HTTP responses through the canonical
                    // ApiError mapper.
                    Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                body.isBlank() -> {
                    SeldaroLogger.e(TAG, "$method: blank response body")
                    // 2xx with no body surfaces as a structured ApiError
                    // instead of decoding an empty string.
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            status = httpCode,
                        )
                    )
                }
                else -> try {
                    val decoded = json.decodeFromString<UpdateAddressResponse>(body)
                    SeldaroLogger.d(TAG, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Needed because this inner catch (e: Exception) would otherwise absorb
                    // coroutine cancellation as decode_error.
                    throw e
                } catch (e: Exception) {
                    // Undecodable bodies surface as a structured
                    // ApiError.Server with code `decode_error`.
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            status = httpCode,
                        )
                    )
                }
            }
        } catch (throwable: CancellationException) {
            // Cooperative cancellation must propagate up the coroutine
            // tree — never convert scope cancellation into a typed
            // ApiError.
            throw throwable
        } catch (throwable: ResponseException) {
            Result.failure(apiErrorForResponseException(throwable, TAG, method))
        } catch (throwable: HttpRequestTimeoutException) {
            // Typed timeout — preserves the `Timeout` variant so call
            // sites can branch on it without substring-matching the
            // message string.
            SeldaroLogger.e(TAG, "$method timed out: ${throwable.message}", throwable)
            // Must stay above the IOException clause, since HttpRequestTimeoutException is an
            // IOException.
            Result.failure(
                ApiError.Timeout(
                    message = throwable.message ?: "Request timed out",
                    cause = throwable,
                )
            )
        } catch (throwable: IOException) {
            // Transport-level failure (DNS, connection reset, mid-flight
            // disconnect on a body stream).
            SeldaroLogger.e(TAG, "$method I/O error: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network I/O error",
                    cause = throwable,
                )
            )
        } catch (throwable: Throwable) {
            // Last-ditch catch for any other throwable.
            SeldaroLogger.e(TAG, "$method failed: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network request failed",
                    cause = throwable,
                )
            )
        }
    }

    /**
     * Issues a `retrieve` API request and decodes the successful envelope on 2xx.
     *
     * Mechanics:
     *  - POST with `Content-Type: application/json`.
     *  - `Idempotency-Key` header — generated per call via
     *    [IdempotencyKey.fresh].
     *  - Body: the [request].
     */
    suspend fun retrieveAsync(request: RetrieveAddressRequest): Result<RetrieveAddressResponse> {
        // Same steps and error mapping as createAsync, with a fresh key per call. Only the
        // endpoint segment and the response type differ.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "retrieve"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/address/", "retrieve")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value
            val body = response.readCappedResponseBody(TAG, method).getOrElse { return Result.failure(it) }

            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                    // Route non-2xx HTTP responses through the canonical
                    // ApiError mapper.
                    Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                body.isBlank() -> {
                    SeldaroLogger.e(TAG, "$method: blank response body")
                    // 2xx with no body surfaces as a structured ApiError
                    // instead of decoding an empty string.
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            status = httpCode,
                        )
                    )
                }
                else -> try {
                    val decoded = json.decodeFromString<RetrieveAddressResponse>(body)
                    SeldaroLogger.d(TAG, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Needed because this inner catch (e: Exception) would otherwise absorb
                    // coroutine cancellation as decode_error.
                    throw e
                } catch (e: Exception) {
                    // Undecodable bodies surface as a structured
                    // ApiError.Server with code `decode_error`.
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            status = httpCode,
                        )
                    )
                }
            }
        } catch (throwable: CancellationException) {
            // Cooperative cancellation must propagate up the coroutine
            // tree — never convert scope cancellation into a typed
            // ApiError.
            throw throwable
        } catch (throwable: ResponseException) {
            Result.failure(apiErrorForResponseException(throwable, TAG, method))
        } catch (throwable: HttpRequestTimeoutException) {
            // Typed timeout — preserves the `Timeout` variant so call
            // sites can branch on it without substring-matching the
            // message string.
            SeldaroLogger.e(TAG, "$method timed out: ${throwable.message}", throwable)
            // Must stay above the IOException clause, since HttpRequestTimeoutException is an
            // IOException.
            Result.failure(
                ApiError.Timeout(
                    message = throwable.message ?: "Request timed out",
                    cause = throwable,
                )
            )
        } catch (throwable: IOException) {
            // Transport-level failure (DNS, connection reset, mid-flight
            // disconnect on a body stream).
            SeldaroLogger.e(TAG, "$method I/O error: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network I/O error",
                    cause = throwable,
                )
            )
        } catch (throwable: Throwable) {
            // Last-ditch catch for any other throwable.
            SeldaroLogger.e(TAG, "$method failed: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network request failed",
                    cause = throwable,
                )
            )
        }
    }

    /**
     * Issues a `delete` API request and decodes the successful envelope on 2xx.
     *
     * Mechanics:
     *  - POST with `Content-Type: application/json`.
     *  - `Idempotency-Key` header — generated per call via
     *    [IdempotencyKey.fresh].
     *  - Body: the [request].
     */
    suspend fun deleteAsync(request: DeleteAddressRequest): Result<DeleteAddressResponse> {
        // Same steps and error mapping as createAsync, with a fresh key per call. Only the
        // endpoint segment and the response type differ.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "delete"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/address/", "delete")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value
            val body = response.readCappedResponseBody(TAG, method).getOrElse { return Result.failure(it) }

            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                    // Route non-2xx HTTP responses through the canonical
                    // ApiError mapper.
                    Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                body.isBlank() -> {
                    SeldaroLogger.e(TAG, "$method: blank response body")
                    // 2xx with no body surfaces as a structured ApiError
                    // instead of decoding an empty string.
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            status = httpCode,
                        )
                    )
                }
                else -> try {
                    val decoded = json.decodeFromString<DeleteAddressResponse>(body)
                    SeldaroLogger.d(TAG, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Needed because this inner catch (e: Exception) would otherwise absorb
                    // coroutine cancellation as decode_error.
                    throw e
                } catch (e: Exception) {
                    // Undecodable bodies surface as a structured
                    // ApiError.Server with code `decode_error`.
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            status = httpCode,
                        )
                    )
                }
            }
        } catch (throwable: CancellationException) {
            // Cooperative cancellation must propagate up the coroutine
            // tree — never convert scope cancellation into a typed
            // ApiError.
            throw throwable
        } catch (throwable: ResponseException) {
            Result.failure(apiErrorForResponseException(throwable, TAG, method))
        } catch (throwable: HttpRequestTimeoutException) {
            // Typed timeout — preserves the `Timeout` variant so call
            // sites can branch on it without substring-matching the
            // message string.
            SeldaroLogger.e(TAG, "$method timed out: ${throwable.message}", throwable)
            // Must stay above the IOException clause, since HttpRequestTimeoutException is an
            // IOException.
            Result.failure(
                ApiError.Timeout(
                    message = throwable.message ?: "Request timed out",
                    cause = throwable,
                )
            )
        } catch (throwable: IOException) {
            // Transport-level failure (DNS, connection reset, mid-flight
            // disconnect on a body stream).
            SeldaroLogger.e(TAG, "$method I/O error: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network I/O error",
                    cause = throwable,
                )
            )
        } catch (throwable: Throwable) {
            // Last-ditch catch for any other throwable.
            SeldaroLogger.e(TAG, "$method failed: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network request failed",
                    cause = throwable,
                )
            )
        }
    }

    /**
     * Issues a `pin code` API request and decodes the successful envelope on 2xx.
     *
     * Mechanics:
     *  - POST with `Content-Type: application/json`.
     *  - `Idempotency-Key` header — generated per call via
     *    [IdempotencyKey.fresh].
     *  - Body: the [request].
     */
    suspend fun findPinCodeAsync(request: FindZipCodeRequest): Result<FindZipCodeResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        // The log label findPinCode differs from the URL segment FIND_PIN_CODE used below, so
        // searching logs and server routes needs both names.
        val method = "findPinCode"
        return try {
            // Unlike the other four operations, the endpoint segment here is upper-case with
            // underscores rather than the method name. The request and response types are
            // FindZipCodeRequest and FindZipCodeResponse.
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/address/", "FIND_PIN_CODE")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value
            val body = response.readCappedResponseBody(TAG, method).getOrElse { return Result.failure(it) }

            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                    // Route non-2xx HTTP responses through the canonical
                    // ApiError mapper.
                    Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                body.isBlank() -> {
                    SeldaroLogger.e(TAG, "$method: blank response body")
                    // 2xx with no body surfaces as a structured ApiError
                    // instead of decoding an empty string.
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            status = httpCode,
                        )
                    )
                }
                else -> try {
                    val decoded = json.decodeFromString<FindZipCodeResponse>(body)
                    SeldaroLogger.d(TAG, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Needed because this inner catch (e: Exception) would otherwise absorb
                    // coroutine cancellation as decode_error.
                    throw e
                } catch (e: Exception) {
                    // Undecodable bodies surface as a structured
                    // ApiError.Server with code `decode_error`.
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            status = httpCode,
                        )
                    )
                }
            }
        } catch (throwable: CancellationException) {
            // Cooperative cancellation must propagate up the coroutine
            // tree — never convert scope cancellation into a typed
            // ApiError.
            throw throwable
        } catch (throwable: ResponseException) {
            Result.failure(apiErrorForResponseException(throwable, TAG, method))
        } catch (throwable: HttpRequestTimeoutException) {
            // Typed timeout — preserves the `Timeout` variant so call
            // sites can branch on it without substring-matching the
            // message string.
            SeldaroLogger.e(TAG, "$method timed out: ${throwable.message}", throwable)
            // Must stay above the IOException clause, since HttpRequestTimeoutException is an
            // IOException.
            Result.failure(
                ApiError.Timeout(
                    message = throwable.message ?: "Request timed out",
                    cause = throwable,
                )
            )
        } catch (throwable: IOException) {
            // Transport-level failure (DNS, connection reset, mid-flight
            // disconnect on a body stream).
            SeldaroLogger.e(TAG, "$method I/O error: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network I/O error",
                    cause = throwable,
                )
            )
        } catch (throwable: Throwable) {
            // Last-ditch catch for any other throwable.
            SeldaroLogger.e(TAG, "$method failed: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network request failed",
                    cause = throwable,
                )
            )
        }
    }
}
