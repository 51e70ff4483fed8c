/*
 * Sends offer retrieve, create, update and delete requests as JSON POSTs to the same path. The
 * operation key passed to the endpoint lookup is the only thing that tells them apart. Two method
 * families build the request the same way and then part ways. The callback methods turn every
 * handled failure into onResult(null). The Async methods return a Result whose failure is an
 * ApiError picked by the stage that broke: body read, HTTP status, empty body, decoding, timeout
 * or I/O. Each request carries an Idempotency-Key header obtained at the start of the call, and
 * all decoding goes through the json field.
 */
package com.seldaro.commerce.feature.inventory.offer.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.offer.network.CreateOfferRequest
import com.seldaro.core.feature.inventory.offer.network.CreateOfferResponse
import com.seldaro.core.feature.inventory.offer.network.DeleteOfferRequest
import com.seldaro.core.feature.inventory.offer.network.DeleteOfferResponse
import com.seldaro.core.feature.inventory.offer.network.RetrieveOfferRequest
import com.seldaro.core.feature.inventory.offer.network.RetrieveOfferResponse
import com.seldaro.core.feature.inventory.offer.network.UpdateOfferRequest
import com.seldaro.core.feature.inventory.offer.network.UpdateOfferResponse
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Ktor-backed implementation of [IOfferNetwork].
 */
class OfferNetwork : IOfferNetwork {

    /**
     * Shared [Json] configuration sourced from [AppJson], used to decode response bodies.
     */
    val json = AppJson.json

    /**
     * Issues `POST /api/store/offer/` (`RETRIEVE_OFFER`).
     *
     * Decodes the response into [RetrieveOfferResponse] and passes it to [onResult] on success,
     * or `null` on failure. Errors are logged at [SeldaroLogger].
     *
     * @param request Request body.
     * @param onResult Invoked with the decoded response, or `null` if it is missing or an error occurred.
     */
    override suspend fun retrieve(
        request: RetrieveOfferRequest,
        onResult: (RetrieveOfferResponse?) -> Unit
    ) {
        // The endpoint is resolved before the try, so a failure in this lookup propagates to the
        // caller and onResult is not called at all.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/offer/", "RETRIEVE_OFFER")
        // Set just before a decoded value is handed to onResult. The catch uses it to tell a throw
        // from the callback apart from a throw during the request or decoding.
        var delivered = false
        try {
            // Obtained inside the try, so a failure producing the key is reported as
            // onResult(null), the same as a network error.
            val idemKey = IdempotencyKey.fresh()
            // onResult is called inside this try. An exception thrown by the callback after a decoded
            // result was delivered is rethrown below instead of being followed by onResult(null).
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                // The same key goes in the header for this single POST; nothing here resends the
                // request.
                header("Idempotency-Key", idemKey)
                setBody<RetrieveOfferRequest>(request)
            }
            // Reads the whole body as text with no size limit, unlike the Async variants, which go
            // through readCappedResponseBody.
            val payload = response.bodyAsText()

            // A blank body yields null whatever the status, so an empty 2xx reply and an empty
            // error reply look the same to the caller.
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d(TAG, "retrieve: success")
                // Only a 2xx status is decoded. A non-blank error body is logged by its status
                // code and then dropped.
                if (response.status.isSuccess()) {
                    // The nullable serializer lets a literal JSON null body decode to null. That
                    // null is delivered with delivered set, so the callback receives null while
                    // the catch treats the call as delivered.
                    val result = json.decodeFromString(RetrieveOfferResponse.serializer().nullable, payload)
                    delivered = true
                    onResult(result)
                } else {
                    SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                    onResult(null)
                }
            }
        } catch (t: Throwable) {
            // Checked first so that a cancelled coroutine never triggers the fallback
            // onResult(null).
            if (t is CancellationException) throw t
            if (delivered) throw t
            // Typical ways to land here are a connection failure during post or malformed JSON in
            // a 2xx body. Both happen before delivered is set and end in onResult(null).
            SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Issues `POST /api/store/offer/` (`CREATE_OFFER`).
     *
     * Decodes the response into [CreateOfferResponse] and passes it to [onResult], or `null` on failure.
     *
     * @param request Request body.
     * @param onResult Invoked with the decoded response, or `null` on missing payload or error.
     */
    override suspend fun create(
        request: CreateOfferRequest,
        onResult: (CreateOfferResponse?) -> Unit
    ) {
        // Same flow as retrieve: a failing URL lookup escapes uncaught, every other failure ends in
        // onResult(null), and a throw from onResult after a decoded result is rethrown.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/offer/", "CREATE_OFFER")
        var delivered = false
        try {
            // The key is the first step inside the try, so even a failure making it is routed to
            // onResult(null).
            val idemKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody<CreateOfferRequest>(request)
            }
            val payload = response.bodyAsText()

            // Whitespace-only bodies count as blank too, because isBlank is tested rather than
            // isEmpty.
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "create: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d(TAG, "create: success")
                if (response.status.isSuccess()) {
                    // A decode failure leaves delivered false. A malformed 2xx body therefore
                    // falls to the catch and ends as onResult(null) rather than reaching the
                    // caller as an exception.
                    val result = json.decodeFromString(CreateOfferResponse.serializer().nullable, payload)
                    delivered = true
                    onResult(result)
                } else {
                    SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                    onResult(null)
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Issues `POST /api/store/offer/` (`UPDATE_OFFER`).
     *
     * Decodes the response into [UpdateOfferResponse] and passes it to [onResult], or `null` on failure.
     *
     * @param request Request body.
     * @param onResult Invoked with the decoded response, or `null` on missing payload or error.
     */
    override suspend fun update(
        request: UpdateOfferRequest,
        onResult: (UpdateOfferResponse?) -> Unit
    ) {
        // As in create, the lookup sits outside the try. Only the operation key, the request type
        // and the response type differ from the other callback methods.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/offer/", "UPDATE_OFFER")
        var delivered = false
        try {
            val idemKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody<UpdateOfferRequest>(request)
            }
            val payload = response.bodyAsText()

            // Example: a 200 with an empty body and a 500 with an empty body both take this branch
            // and both produce onResult(null).
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "update: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d(TAG, "update: success")
                if (response.status.isSuccess()) {
                    // Example: a 404 with a JSON error body never reaches this line and yields
                    // onResult(null). A 200 carrying a valid object is decoded here and delivered.
                    val result = json.decodeFromString(UpdateOfferResponse.serializer().nullable, payload)
                    delivered = true
                    onResult(result)
                } else {
                    SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                    onResult(null)
                }
            }
        } catch (t: Throwable) {
            // Cancellation is tested before delivered, so it propagates even when it arrives while
            // the callback is running.
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Issues `POST /api/store/offer/` (`DELETE_OFFER`).
     *
     * Decodes the response into [DeleteOfferResponse] and passes it to [onResult], or `null` on failure.
     *
     * @param request Request body.
     * @param onResult Invoked with the decoded response, or `null` on missing payload or error.
     */
    override suspend fun delete(
        request: DeleteOfferRequest,
        onResult: (DeleteOfferResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/offer/", "DELETE_OFFER")
        var delivered = false
        try {
            val idemKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody<DeleteOfferRequest>(request)
            }
            val payload = response.bodyAsText()

            // The blank check comes before the status check, so the status of an empty reply is
            // never logged.
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "delete: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d(TAG, "delete: success")
                if (response.status.isSuccess()) {
                    // The serializer and response type are the only change from the other callback
                    // methods' decode step.
                    val result = json.decodeFromString(DeleteOfferResponse.serializer().nullable, payload)
                    delivered = true
                    onResult(result)
                } else {
                    SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                    onResult(null)
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // Once a result has been handed over, a throw from the callback reaches the caller of
            // delete. The caller never gets a second, null callback.
            if (delivered) throw t
            SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
            onResult(null)
        }
    }

    // The `*Async` variants return a [Result] whose failures carry an [ApiError].

    /**
     * Issues `POST /api/store/offer/` (`RETRIEVE_OFFER`) and returns a [Result].
     *
     * A blank 2xx response body is a typed failure, not a `null` success.
     *
     * @param request Request body.
     * @return `Result.success` with the decoded response, or `Result.failure` with the error.
     */
    suspend fun retrieveAsync(
        request: RetrieveOfferRequest
    ): Result<RetrieveOfferResponse> {
        // The key is created before the try, so an exception from IdempotencyKey.fresh escapes the
        // Result wrapper and reaches the caller directly.
        val idemKey = IdempotencyKey.fresh()

        return try {
            // Unlike the callback methods, the endpoint lookup sits inside the try. A failure here
            // becomes a Result.failure through one of the catch clauses below, usually the final
            // Throwable clause.
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/offer/", "RETRIEVE_OFFER")
            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody<RetrieveOfferRequest>(request)
            }
            // The numeric status is captured once and reused in every ApiError built below.
            val status = response.status.value
            // The body is read before the status check, so a non-2xx reply's body is still
            // available to apiErrorForErrorBody.
            val bodyResult = response.readCappedResponseBody(TAG, "retrieve")
            // getOrElse is inline, so this return leaves retrieveAsync itself with the read
            // failure. The status, blank and decode steps are then skipped.
            val payload = bodyResult.getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP error ($status)")
                // Example: a 409 with a JSON error body is turned into an ApiError by
                // apiErrorForErrorBody from the status 409 and that body text.
                return Result.failure(apiErrorForErrorBody(status, payload))
            }

            if (payload.isBlank()) {
                // A 2xx with an empty body is treated as a server contract
                // violation rather than a valid empty result.
                SeldaroLogger.e(TAG, "retrieve: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        status = status,
                        message = "Server returned empty response"
                    )
                )
            }

            return try {
                // The serializer is not nullable, so a literal JSON null body fails here and
                // becomes decode_error. The callback-based retrieve would deliver null for the
                // same body.
                val decoded = json.decodeFromString(RetrieveOfferResponse.serializer(), payload)
                SeldaroLogger.d(TAG, "retrieve: success")
                Result.success(decoded)
            } catch (t: kotlinx.coroutines.CancellationException) {
                throw t
            } catch (t: Exception) {
                SeldaroLogger.e(TAG, "retrieve: 2xx body failed to decode: ${t.message}", t)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        status = status,
                        message = "Response could not be decoded: ${t.message}"
                    )
                )
            }
        } catch (t: kotlinx.coroutines.CancellationException) {
            // Rethrown ahead of the broader clauses, so cancellation is never wrapped in a Result.
            throw t
        } catch (e: ResponseException) {
            // ResponseException is the Ktor exception for an unsuccessful status when the client
            // validates responses. apiErrorForResponseException maps it, given the tag and the
            // operation name for logging.
            Result.failure(apiErrorForResponseException(e, TAG, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            // This clause must stay above the IOException clause. HttpRequestTimeoutException is
            // an IOException subtype, so after that clause it would be reported as network_error
            // instead of Timeout.
            SeldaroLogger.e(TAG, "retrieve timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "retrieve I/O error: ${e.message}", e)
            // Connection and socket failures land here. A fixed fallback message is used when the
            // exception has none.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            // Any other throwable, Errors included, is also reported as network_error rather than
            // propagated.
            SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Issues `POST /api/store/offer/` (`CREATE_OFFER`) and returns a [Result].
     *
     * @param request Request body.
     * @return `Result.success` with the decoded response, or `Result.failure` with the error.
     */
    suspend fun createAsync(
        request: CreateOfferRequest
    ): Result<CreateOfferResponse> {
        // Same sequence as retrieveAsync: key, endpoint lookup, post, capped body read, status
        // check, blank check, then decode.
        val idemKey = IdempotencyKey.fresh()

        return try {
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/offer/", "CREATE_OFFER")
            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody<CreateOfferRequest>(request)
            }
            val status = response.status.value
            val bodyResult = response.readCappedResponseBody(TAG, "create")
            // A failed capped read returns here with whatever failure readCappedResponseBody
            // produced, before the status is even inspected.
            val payload = bodyResult.getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, payload))
            }

            // Example: a 204 No Content reply has an empty body and passes the 2xx check. It
            // returns ApiError.Server with code empty_response and status 204.
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "create: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        status = status,
                        message = "Server returned empty response"
                    )
                )
            }

            return try {
                val decoded = json.decodeFromString(CreateOfferResponse.serializer(), payload)
                SeldaroLogger.d(TAG, "create: success")
                Result.success(decoded)
            } catch (t: kotlinx.coroutines.CancellationException) {
                throw t
            } catch (t: Exception) {
                SeldaroLogger.e(TAG, "create: 2xx body failed to decode: ${t.message}", t)
                // The decode error keeps the 2xx status, so a caller sees, for instance, status
                // 201 alongside code decode_error.
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        status = status,
                        message = "Response could not be decoded: ${t.message}"
                    )
                )
            }
        } catch (t: kotlinx.coroutines.CancellationException) {
            throw t
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "create"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "create timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "create I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
            // Because this clause also catches failures of the endpoint lookup, a bad
            // configuration shows up to callers as network_error.
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Issues `POST /api/store/offer/` (`UPDATE_OFFER`) and returns a [Result].
     *
     * @param request Request body.
     * @return `Result.success` with the decoded response, or `Result.failure` with the error.
     */
    suspend fun updateAsync(
        request: UpdateOfferRequest
    ): Result<UpdateOfferResponse> {
        val idemKey = IdempotencyKey.fresh()

        return try {
            // Inside the try, as in the other Async methods, so a lookup failure is returned as a
            // Result instead of thrown.
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/offer/", "UPDATE_OFFER")
            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody<UpdateOfferRequest>(request)
            }
            val status = response.status.value
            val bodyResult = response.readCappedResponseBody(TAG, "update")
            val payload = bodyResult.getOrElse { return Result.failure(it) }

            // isSuccess covers 200 through 299. A 3xx that reaches this point is therefore treated
            // as an error body and passed to apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, payload))
            }

            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "update: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        status = status,
                        message = "Server returned empty response"
                    )
                )
            }

            return try {
                // A successful decode is the only path to Result.success in this method.
                val decoded = json.decodeFromString(UpdateOfferResponse.serializer(), payload)
                SeldaroLogger.d(TAG, "update: success")
                Result.success(decoded)
            } catch (t: kotlinx.coroutines.CancellationException) {
                throw t
            } catch (t: Exception) {
                SeldaroLogger.e(TAG, "update: 2xx body failed to decode: ${t.message}", t)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        status = status,
                        message = "Response could not be decoded: ${t.message}"
                    )
                )
            }
        } catch (t: kotlinx.coroutines.CancellationException) {
            throw t
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "update"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "update timed out: ${e.message}", e)
            // Timeout errors carry only a message and the cause, with no code or status, unlike
            // the Server and Network errors built here.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "update I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Issues `POST /api/store/offer/` (`DELETE_OFFER`) and returns a [Result].
     *
     * @param request Request body.
     * @return `Result.success` with the decoded response, or `Result.failure` with the error.
     */
    suspend fun deleteAsync(
        request: DeleteOfferRequest
    ): Result<DeleteOfferResponse> {
        // Made before the try, so a failure obtaining the key is thrown to the caller, not
        // returned as a failure.
        val idemKey = IdempotencyKey.fresh()

        return try {
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/offer/", "DELETE_OFFER")
            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody<DeleteOfferRequest>(request)
            }
            val status = response.status.value
            val bodyResult = response.readCappedResponseBody(TAG, "delete")
            // The operation name given here labels the log lines that readCappedResponseBody
            // writes.
            val payload = bodyResult.getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP error ($status)")
                // Non-2xx replies end here even when their body is blank, because the status check
                // comes before the blank check.
                return Result.failure(apiErrorForErrorBody(status, payload))
            }

            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "delete: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        status = status,
                        message = "Server returned empty response"
                    )
                )
            }

            return try {
                // Example: a 200 whose body is an object missing a field the response type
                // requires throws here. It is caught below as decode_error with status 200.
                val decoded = json.decodeFromString(DeleteOfferResponse.serializer(), payload)
                SeldaroLogger.d(TAG, "delete: success")
                Result.success(decoded)
            } catch (t: kotlinx.coroutines.CancellationException) {
                throw t
            } catch (t: Exception) {
                SeldaroLogger.e(TAG, "delete: 2xx body failed to decode: ${t.message}", t)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        status = status,
                        message = "Response could not be decoded: ${t.message}"
                    )
                )
            }
        } catch (t: kotlinx.coroutines.CancellationException) {
            throw t
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "delete"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "delete timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "delete I/O error: ${e.message}", e)
            // The code network_error is shared with the final Throwable clause. Only the message
            // and the cause tell the two apart.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Holds the log tag used by every method and a Koin lookup. shared() asks the Koin root on
     * each call, so whether instances are reused depends on how OfferNetwork is registered there.
     */
    companion object {
        private const val TAG = "OfferNetwork"

        /**
         * Returns the [OfferNetwork] instance from the Koin root scope.
         */
        fun shared(): OfferNetwork = KoinPlatform.getKoin().get<OfferNetwork>()
    }
}
