/*
 * Sends product-color retrieve, create, update and delete requests as JSON POSTs to one inventory
 * color path, each picking its endpoint through SeldaroConfig with its own key. Each operation
 * comes in two forms. The callback form reports any failure as null through onResult. The Async
 * form returns a Result whose failure tells HTTP errors, empty bodies, decode errors, timeouts and
 * network faults apart. The callback forms read the body with bodyAsText and decode with decoder
 * into a nullable type, while the Async forms read through readCappedResponseBody and decode with
 * the json field into a non-null type, and no call depends on another having run first.
 */
package com.seldaro.commerce.feature.inventory.network.product_color

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.color.network.CreateColorRequest
import com.seldaro.core.feature.inventory.color.network.CreateColorResponse
import com.seldaro.core.feature.inventory.color.network.RetrieveProductColorRequest
import com.seldaro.core.feature.inventory.color.network.RetrieveProductColorResponse
import com.seldaro.core.feature.inventory.color.network.UpdateColorRequest
import com.seldaro.core.feature.inventory.color.network.UpdateColorResponse
import com.seldaro.core.feature.inventory.network.DeleteColorRequest
import com.seldaro.core.feature.inventory.network.DeleteColorResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * The four callback methods implement IProductColorNetwork, but the Async methods carry no
 * override, so callers must hold a ProductColorNetwork to reach them.
 */
class ProductColorNetwork: BaseNetwork(), IProductColorNetwork {
    /**
     * Used only by the Async methods; the callback methods decode with decoder, so settings here
     * do not change their behaviour.
     */
    val json = AppJson.json

    companion object {
        /**
         * Resolves the instance from the global Koin container, which throws if Koin is not
         * started or has no ProductColorNetwork definition; whether each call returns the same
         * object depends on that definition.
         */
        fun shared(): ProductColorNetwork = KoinPlatform.getKoin()
            .get<ProductColorNetwork>()
    }

    /**
     * onResult receives either the decoded response or null, and null covers a blank body, a
     * non-2xx status, malformed JSON, a transport error and a body that is the JSON literal null,
     * so callers cannot tell these cases apart.
     */
    override suspend fun retrieve(
        request: RetrieveProductColorRequest,
        onResult: (RetrieveProductColorResponse?) -> Unit,
    ) {
        val tag = "ProductColorNetwork"
        val method = "retrieve"
        // Resolved outside the try, so a SeldaroConfig failure is thrown to the caller instead of
        // becoming onResult(null).
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/color/", "RETRIEVE_PRODUCT_COLOR")
        // Assigned inside the try but delivered after it, so an exception thrown by the caller's
        // onResult escapes retrieve rather than landing in the catch.
        val parsed: RetrieveProductColorResponse?
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val raw = response.bodyAsText()
            // Checked before the status, so a 2xx reply and a 500 reply with empty bodies both end
            // here with the same null.
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$method: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(tag, "$method: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer turns a body of the JSON literal null into a null result
            // instead of an exception, while malformed JSON throws and reaches the catch below.
            parsed = decoder.decodeFromString(RetrieveProductColorResponse.serializer().nullable, raw)
        } catch (t: Throwable) {
            // Coroutine cancellation must keep propagating. On the JVM, kotlinx's
            // CancellationException is this java.util.concurrent type, so it is rethrown before
            // the catch-all logs it.
            if (t is CancellationException) throw t
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            onResult(null)
            return
        }
        onResult(parsed)
    }

    /**
     * Follows retrieve's checks, but hands the decoded value to onResult inside the try, which is
     * why the delivered flag exists.
     */
    override suspend fun create(
        request: CreateColorRequest,
        onResult: (CreateColorResponse?) -> Unit,
    ) {
        val tag = "ProductColorNetwork"
        val method = "create"
        // As in retrieve, the URL lookup sits outside the try, so its failure propagates.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/color/", "CREATE_PRODUCT_COLOR")
        // Set just before the success callback so the catch can tell a failed request from an
        // exception raised inside onResult itself.
        var delivered = false
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val raw = response.bodyAsText()
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$method: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(tag, "$method: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = decoder.decodeFromString(CreateColorResponse.serializer().nullable, raw)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // After delivery, an exception from onResult is rethrown rather than followed by a
            // second onResult(null).
            if (delivered) throw t
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as create, with the update request and response types and the UPDATE_PRODUCT_COLOR
     * key.
     */
    override suspend fun update(
        request: UpdateColorRequest,
        onResult: (UpdateColorResponse?) -> Unit,
    ) {
        val tag = "ProductColorNetwork"
        val method = "update"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/color/", "UPDATE_PRODUCT_COLOR")
        var delivered = false
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val raw = response.bodyAsText()
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$method: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(tag, "$method: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = decoder.decodeFromString(UpdateColorResponse.serializer().nullable, raw)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // For example, if onResult throws IllegalStateException after a good decode, delivered
            // is true, so update rethrows it and the caller never sees a null result.
            if (delivered) throw t
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as create. A delete whose 2xx reply is blank is reported as null, exactly like a
     * failed delete.
     */
    override suspend fun delete(
        request: DeleteColorRequest,
        onResult: (DeleteColorResponse?) -> Unit,
    ) {
        val tag = "ProductColorNetwork"
        val method = "delete"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/color/", "DELETE_PRODUCT_COLOR")
        var delivered = false
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val raw = response.bodyAsText()
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$method: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(tag, "$method: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = decoder.decodeFromString(DeleteColorResponse.serializer().nullable, raw)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // Only failures before delivery, such as a dropped connection or a decode error, reach
            // the null callback below.
            if (delivered) throw t
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Returns success only for a 2xx status whose non-blank body decodes to
     * RetrieveProductColorResponse. Every other outcome becomes a failure Result, and only
     * cancellation is thrown.
     */
    suspend fun retrieveAsync(
        request: RetrieveProductColorRequest,
    ): Result<RetrieveProductColorResponse> {
        val tag = "ProductColorNetwork"
        val method = "retrieve"
        return try {
            // Unlike the callback form, the URL lookup is inside the try, so its failure is mapped
            // by the catch clauses below instead of escaping.
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/color/",
                "RETRIEVE_PRODUCT_COLOR",
            )
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status
            // The body is read before the status is checked so that error replies can be passed to
            // apiErrorForErrorBody. The return inside getOrElse leaves retrieveAsync at once with
            // the read failure unchanged.
            val raw = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            // Status is checked before blankness, so a 404 with an empty body goes to
            // apiErrorForErrorBody with status 404 rather than becoming empty_response.
            if (!status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error (${status.value})")
                return Result.failure(apiErrorForErrorBody(status.value, raw))
            }
            // Reached only for 2xx statuses, so a blank success body is reported as a server fault
            // carrying the real status.
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = status.value,
                    ),
                )
            }
            // Decoding has its own try so a malformed 2xx body maps to decode_error with its HTTP
            // status instead of falling through to the outer network_error clauses.
            try {
                // The serializer is non-nullable, so a body of the JSON literal null fails here as
                // decode_error, where the callback retrieve would pass null.
                val parsed = json.decodeFromString(RetrieveProductColorResponse.serializer(), raw)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = status.value,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            // Keeps cancellation raised during the request or the body read out of the catch-all
            // clauses below.
            throw ce
        } catch (e: ResponseException) {
            // Reached only if the client throws ResponseException for a status; non-2xx replies
            // returned as responses are handled above by apiErrorForErrorBody.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's HttpRequestTimeoutException is an IOException, so this clause must stay above
            // the IOException one for timeouts to map to ApiError.Timeout.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Other I/O failures, such as a dropped connection, become network_error carrying the
            // exception's message when there is one.
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            // Catches everything else, including a failing URL lookup. It reuses network_error, so
            // the code alone does not separate a configuration fault from a network fault.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Same mapping as retrieveAsync for the create endpoint. No caller code runs inside this
     * method, so it needs no delivered flag, unlike create.
     */
    suspend fun createAsync(
        request: CreateColorRequest,
    ): Result<CreateColorResponse> {
        val tag = "ProductColorNetwork"
        val method = "create"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/color/",
                "CREATE_PRODUCT_COLOR",
            )
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status
            // A failure from the capped read is returned as it is, without being wrapped in an
            // ApiError here.
            val raw = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error (${status.value})")
                return Result.failure(apiErrorForErrorBody(status.value, raw))
            }
            // isBlank also matches whitespace, so a 201 reply whose body is only spaces fails here
            // as empty_response with status 201.
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = status.value,
                    ),
                )
            }
            try {
                // A create reply that is 2xx but does not match CreateColorResponse's shape is
                // reported as a decode_error failure, not as success.
                val parsed = json.decodeFromString(CreateColorResponse.serializer(), raw)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = status.value,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Mirrors createAsync with the update types and the UPDATE_PRODUCT_COLOR key.
     */
    suspend fun updateAsync(
        request: UpdateColorRequest,
    ): Result<UpdateColorResponse> {
        val tag = "ProductColorNetwork"
        val method = "update"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/color/",
                "UPDATE_PRODUCT_COLOR",
            )
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // The status is captured once and reused, so every failure built below carries the
            // HTTP code of this reply.
            val status = response.status
            val raw = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error (${status.value})")
                return Result.failure(apiErrorForErrorBody(status.value, raw))
            }
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = status.value,
                    ),
                )
            }
            try {
                // Decodes with json rather than decoder, so update and updateAsync can treat the
                // same body differently if the two decoders are configured differently.
                val parsed = json.decodeFromString(UpdateColorResponse.serializer(), raw)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = status.value,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Mirrors the other Async methods. A blank 2xx reply to a delete, which the callback delete
     * reports as null, fails here as empty_response.
     */
    suspend fun deleteAsync(
        request: DeleteColorRequest,
    ): Result<DeleteColorResponse> {
        val tag = "ProductColorNetwork"
        val method = "delete"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/color/",
                "DELETE_PRODUCT_COLOR",
            )
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status
            val raw = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error (${status.value})")
                return Result.failure(apiErrorForErrorBody(status.value, raw))
            }
            // A server that answers successful deletes with no body therefore gets a failure
            // Result from this method even when the status is 2xx.
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = status.value,
                    ),
                )
            }
            try {
                val parsed = json.decodeFromString(DeleteColorResponse.serializer(), raw)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = status.value,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            // An exception whose message is null ends up here with the fixed text Network request
            // failed as its message.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }
}
