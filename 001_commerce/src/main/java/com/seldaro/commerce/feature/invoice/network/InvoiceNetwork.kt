/*
 * Sends invoice lookups as JSON POSTs to the endpoint that the app config resolves under
 * "/api/invoice/", and turns the replies into decoded response objects. Each operation has two
 * forms. The callback form reports a decoded value or null, and for retrieveInvoice also the raw
 * body or an error text. The Async form returns a Result whose failures are ApiError values. Every
 * call makes its own idempotency key and gets the client from getSeldaroClient, so the only state
 * the methods share is the json decoder. Cancellation is always rethrown; other failures become
 * null or a failed Result.
 */
package com.seldaro.commerce.feature.invoice.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.invoice.network.RetrieveInvoiceRequest
import com.seldaro.core.feature.invoice.network.RetrieveInvoiceResponse
import com.seldaro.core.feature.invoice.network.RetrieveSingleInvoiceRequest
import com.seldaro.core.feature.invoice.network.RetrieveSingleInvoiceResponse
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
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

/**
 * Implements IInvoiceNetwork with the four callback methods. The Async methods are not overrides,
 * so callers need the concrete InvoiceNetwork type to use them.
 */
class InvoiceNetwork : IInvoiceNetwork {

    companion object {
        /**
         * Resolves the instance from the Koin container. Whether callers share one instance
         * depends on how the module registers InvoiceNetwork, not on this class.
         */
        fun shared(): InvoiceNetwork = SeldaroKoin.get<InvoiceNetwork>()
    }

    /**
     * Every method in the class decodes with this one decoder, so its settings decide which
     * response bodies decode.
     */
    val json: Json = AppJson.json

    override suspend fun retrieve(
        request: RetrieveInvoiceRequest,
        onResult: (RetrieveInvoiceResponse?) -> Unit
    ) {
        // Resolved on each call rather than cached. It sits before the try, so a failure here
        // escapes to the caller and onResult is never called.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/invoice/", "RETRIEVE_INVOICE")
        // Set only just before the success callback runs. If onResult itself throws on that path,
        // the catch below rethrows instead of calling onResult(null) a second time.
        var delivered = false
        try {
            // A new key is made for each invocation, so calling retrieve again after a failure
            // does not reuse this key.
            val idempotencyKey = IdempotencyKey.fresh()
            val client = getSeldaroClient()
            val response: HttpResponse =
                client.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            // The body is read before the status is checked, so a blank body gives onResult(null)
            // whatever the status code was.
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("InvoiceNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("InvoiceNetwork", "retrieve: success")
            if (response.status.isSuccess()) {
                // The nullable type parameter lets a body that is the JSON literal null decode to
                // null and be passed on as the result. Malformed JSON throws and reaches the catch
                // with delivered still false, which gives onResult(null).
                val decoded = json.decodeFromString<RetrieveInvoiceResponse?>(body)
                delivered = true
                onResult(decoded)
            } else {
                // The status code is logged but the body is dropped; retrieveInvoice is the
                // variant that hands the body to the caller.
                SeldaroLogger.e("InvoiceNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (e: Throwable) {
            // Rethrown so that coroutine cancellation propagates instead of being reported as a
            // failed lookup.
            if (e is CancellationException) throw e
            if (delivered) throw e
            SeldaroLogger.e("InvoiceNetwork", "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Follows the same request flow as retrieve, but the callback also receives a text: the raw
     * response body on every path that read one, or an error message when an exception is caught.
     */
    override suspend fun retrieveInvoice(
        request: RetrieveInvoiceRequest,
        onResult: (RetrieveInvoiceResponse?, String?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/invoice/", "RETRIEVE_INVOICE")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = getSeldaroClient()
            val response: HttpResponse =
                client.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("InvoiceNetwork", "retrieveInvoice: null response or payload")
                // Passes the blank body itself as the text, so the second argument is a non-null
                // string even on this failure path.
                onResult(null, body)
                return
            }

            SeldaroLogger.d("InvoiceNetwork", "retrieveInvoice: success")
            if (response.status.isSuccess()) {
                val decoded = json.decodeFromString<RetrieveInvoiceResponse?>(body)
                delivered = true
                onResult(decoded, body)
            } else {
                SeldaroLogger.e("InvoiceNetwork", "retrieveInvoice: HTTP ${response.status.value}")
                // A non-2xx reply still hands back its body, so the caller can inspect the
                // server's error payload.
                onResult(null, body)
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            if (delivered) throw e
            SeldaroLogger.e("InvoiceNetwork", "retrieveInvoice failed: ${e.message}", e)
            // The text names the failing endpoint in brackets. An exception with the message
            // "Connection reset" produces "Connection reset [", then the endpoint, then "]". An
            // exception without a message starts the text with "Unknown error".
            onResult(null, "${e.message ?: "Unknown error"} [$endpoint]")
        }
    }

    override suspend fun retrieveSingle(
        request: RetrieveSingleInvoiceRequest,
        onResult: (RetrieveSingleInvoiceResponse?) -> Unit
    ) {
        // Uses a different operation key from retrieve, so single-invoice lookups resolve their
        // own endpoint under the same "/api/invoice/" base.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/invoice/", "RETRIVE_SINGLE_INVOICE")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = getSeldaroClient()
            val response: HttpResponse =
                client.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("InvoiceNetwork", "retrieveSingle: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("InvoiceNetwork", "retrieveSingle: success")
            if (response.status.isSuccess()) {
                // Decodes into the single-invoice response type; apart from that, the control flow
                // matches retrieve exactly.
                val decoded = json.decodeFromString<RetrieveSingleInvoiceResponse?>(body)
                delivered = true
                onResult(decoded)
            } else {
                SeldaroLogger.e("InvoiceNetwork", "retrieveSingle: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            if (delivered) throw e
            SeldaroLogger.e("InvoiceNetwork", "retrieveSingle failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Posts to the same endpoint and operation key as retrieve. Only the data inside request tells
     * pages apart, and its page value is also written to the debug log.
     */
    override suspend fun fetchPaginated(
        request: RetrieveInvoiceRequest,
        onResult: (RetrieveInvoiceResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/invoice/", "RETRIEVE_INVOICE")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = getSeldaroClient()
            val response: HttpResponse =
                client.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("InvoiceNetwork", "fetchPaginated: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("InvoiceNetwork", "fetchPaginated page=${request.page}: success")
            if (response.status.isSuccess()) {
                val decoded = json.decodeFromString<RetrieveInvoiceResponse?>(body)
                delivered = true
                onResult(decoded)
            } else {
                SeldaroLogger.e("InvoiceNetwork", "fetchPaginated: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            if (delivered) throw e
            SeldaroLogger.e("InvoiceNetwork", "fetchPaginated failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Structured result variant of [retrieve].
     */
    suspend fun retrieveAsync(request: RetrieveInvoiceRequest): Result<RetrieveInvoiceResponse> {
        // Created outside the try, so an exception while generating the key propagates to the
        // caller instead of becoming a failed Result.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "InvoiceNetwork"
        val op = "retrieve"
        return try {
            // Unlike in the callback forms, endpoint resolution sits inside the try, so a config
            // failure becomes a Network ApiError through the final catch.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/invoice/", "RETRIEVE_INVOICE")
            val http = getSeldaroClient()
            val response: HttpResponse =
                http.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            // Captured before the body is read, so each ApiError built below carries the HTTP
            // status.
            val code = response.status.value
            // readCappedResponseBody returns a Result. The return inside the inline getOrElse
            // lambda leaves the whole function with that failure unchanged.
            val rawBody = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            // Status is checked before blankness, so a 4xx or 5xx reply with an empty body is
            // still described by apiErrorForErrorBody rather than as empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, rawBody))
            }

            // Only a 2xx reply gets here. For example, a 204 with no body becomes ApiError.Server
            // with code empty_response and status 204.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = code
                    )
                )
            }

            // A nested try keeps decode failures apart from transport failures. They become
            // decode_error with the real status instead of falling through to the outer generic
            // network_error catch.
            try {
                // Decoded as a non-null type, so a body that is the JSON literal null fails here
                // and is reported as decode_error. The callback forms pass null on instead.
                val parsed = json.decodeFromString<RetrieveInvoiceResponse>(rawBody)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = code
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Mapped by apiErrorForResponseException, which receives tag and op; this branch does
            // no logging of its own.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // This catch must stay before the IOException catch. Ktor's timeout exception is an
            // IOException subtype, so swapping the two would report timeouts as network_error. A
            // missing message falls back to "Request timed out".
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Covers I/O failures that are not timeouts, since the branch above takes timeouts
            // first.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network I/O error",
                cause = e
            ))
        } catch (e: Throwable) {
            // Catch-all for everything else, including Errors. It uses the same network_error code
            // as I/O failures, so callers cannot tell the two apart by code alone, only by message
            // or cause.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network request failed",
                cause = e
            ))
        }
    }

    /**
     * Identical in every branch to retrieveAsync apart from the op label passed to logs and
     * helpers, so both return the same Result for the same request and reply.
     */
    suspend fun retrieveInvoiceAsync(request: RetrieveInvoiceRequest): Result<RetrieveInvoiceResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "InvoiceNetwork"
        val op = "retrieveInvoice"
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/invoice/", "RETRIEVE_INVOICE")
            val http = getSeldaroClient()
            val response: HttpResponse =
                http.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val code = response.status.value
            val rawBody = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, rawBody))
            }

            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = code
                    )
                )
            }

            try {
                val parsed = json.decodeFromString<RetrieveInvoiceResponse>(rawBody)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = code
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network I/O error",
                cause = e
            ))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network request failed",
                cause = e
            ))
        }
    }

    /**
     * Same flow as retrieveAsync, but uses the single-invoice operation key and decodes
     * RetrieveSingleInvoiceResponse.
     */
    suspend fun retrieveSingleAsync(request: RetrieveSingleInvoiceRequest): Result<RetrieveSingleInvoiceResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "InvoiceNetwork"
        val op = "retrieveSingle"
        return try {
            // Uses the same operation key as retrieveSingle, so both forms hit the same endpoint.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/invoice/", "RETRIVE_SINGLE_INVOICE")
            val http = getSeldaroClient()
            val response: HttpResponse =
                http.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val code = response.status.value
            val rawBody = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, rawBody))
            }

            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = code
                    )
                )
            }

            try {
                val parsed = json.decodeFromString<RetrieveSingleInvoiceResponse>(rawBody)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = code
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network I/O error",
                cause = e
            ))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network request failed",
                cause = e
            ))
        }
    }

    /**
     * Same endpoint and handling as retrieveAsync; only the op label fetchPaginated differs.
     * Unlike the callback form, it does not log the page number.
     */
    suspend fun fetchPaginatedAsync(request: RetrieveInvoiceRequest): Result<RetrieveInvoiceResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "InvoiceNetwork"
        val op = "fetchPaginated"
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/invoice/", "RETRIEVE_INVOICE")
            val http = getSeldaroClient()
            val response: HttpResponse =
                http.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val code = response.status.value
            // A capped-read failure is returned as is, before the status is examined, so an
            // oversized or unreadable body wins over any HTTP error mapping.
            val rawBody = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, rawBody))
            }

            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = code
                    )
                )
            }

            try {
                val parsed = json.decodeFromString<RetrieveInvoiceResponse>(rawBody)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = code
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network I/O error",
                cause = e
            ))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network request failed",
                cause = e
            ))
        }
    }
}
