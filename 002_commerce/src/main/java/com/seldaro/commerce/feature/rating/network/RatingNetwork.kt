/*
 * Sends five rating operations to the server as JSON POSTs: create, update, retrieve, delete and a
 * summary lookup. Each suspend method resolves its endpoint from SeldaroConfig under
 * "/api/rating/", attaches a fresh Idempotency-Key, reads the body through a capped reader, and
 * folds the outcome into a Result. A non-2xx status, a blank body, a body that will not decode and
 * each kind of thrown exception map to different ApiError variants. The callback methods launch
 * the matching suspend method on the class's own scope and pass getOrNull() on, so the ApiError is
 * dropped. The only shared state is the json decoder and that scope; no call order is required.
 */
package com.seldaro.commerce.feature.rating.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.rating.network.CreateRatingRequest
import com.seldaro.core.feature.rating.network.CreateRatingResponse
import com.seldaro.core.feature.rating.network.DeleteRatingRequest
import com.seldaro.core.feature.rating.network.DeleteRatingResponse
import com.seldaro.core.feature.rating.network.GetRatingSummaryRequest
import com.seldaro.core.feature.rating.network.GetRatingSummaryResponse
import com.seldaro.core.feature.rating.network.RetrieveRatingRequest
import com.seldaro.core.feature.rating.network.RetrieveRatingResponse
import com.seldaro.core.feature.rating.network.UpdateRatingRequest
import com.seldaro.core.feature.rating.network.UpdateRatingResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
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
 * Each operation comes in two forms. The suspend *Async form returns a Result carrying an ApiError
 * on failure. The callback form delivers the response, or null on failure.
 */
class RatingNetwork : IRatingNetwork {

    /**
     * The AppJson.json instance that decodes every 2xx body for all five operations.
     */
    val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or the other pending
     * callbacks. Dispatchers.Default is where the callbacks run. Exceptions that escape a launched
     * block are given to the handler from SeldaroScope.loggingExceptionHandler. Because the
     * suspend methods return Result, such an exception would mostly come from onResult itself.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("RatingNetwork"),
    )

/**
 * shared() resolves RatingNetwork from the global Koin container on every call, so Koin must
 * already be started with a definition for this type. Whether callers get one instance or several
 * depends on that definition.
 */
companion object {
        fun shared(): RatingNetwork =
            KoinPlatform.getKoin().get()
    }
    // --- ASYNC ------------------------------------------------------------------

suspend fun createAsync(request: CreateRatingRequest): Result<CreateRatingResponse> {
    // The key is made once per method call, before the try. Two calls with an identical request
    // therefore send different keys, and the server cannot treat them as duplicates.
    val key = IdempotencyKey.fresh()
    return try {
        // SeldaroConfig maps the base path plus the operation name "CREATE_RATING" to a full URL.
        // setBody passes the request object to the client to be sent under the JSON content type.
        com.seldaro.core.network.rest.seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/rating/", "CREATE_RATING")) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }.let { response ->
            val httpCode = response.status.value
            // The body is read before the status is checked, so error responses reach
            // apiErrorForErrorBody with their text. If the capped read itself fails, its failure
            // passes through onFailure unchanged.
            readCappedResponseBody(response, "RatingNetwork", "create").fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        // A non-2xx status only lands here when the client returns the response
                        // instead of throwing ResponseException, which is handled in the outer
                        // catch. For example, a 404 whose body the client returns becomes
                        // apiErrorForErrorBody(404, body).
                        SeldaroLogger.e("RatingNetwork", "create: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        // isBlank also covers whitespace-only bodies. A 204, or a 200 carrying
                        // only "\n", is therefore a failure with code "empty_response" and status
                        // 204 or 200, not a success.
                        SeldaroLogger.e("RatingNetwork", "create: blank response body")
                        Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode))
                    } else {
                        // Decoding has its own try so that malformed JSON in a 2xx body is
                        // reported as a Server "decode_error" carrying the status. Otherwise the
                        // outer Throwable catch would label it a network_error.
                        try {
                            val decoded = json.decodeFromString(CreateRatingResponse.serializer(), body)
                            SeldaroLogger.d("RatingNetwork", "create: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // CancellationException is an Exception, so this catch has to come
                            // before the generic one. Otherwise a cancelled coroutine would be
                            // turned into a decode_error Result.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e("RatingNetwork", "create: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = httpCode))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown first because the final Throwable catch would otherwise swallow
        // it and return a Network failure.
        throw e
    } catch (e: ResponseException) {
        // ResponseException is what the client throws for a non-2xx status when it is set to
        // throw. The helper builds the ApiError, and it receives the tag and operation name.
        Result.failure(apiErrorForResponseException(e, "RatingNetwork", "create"))
    } catch (e: HttpRequestTimeoutException) {
        // Ktor's HttpRequestTimeoutException is an IOException on the JVM, so this catch must stay
        // above the IOException one to be reached at all.
        SeldaroLogger.e("RatingNetwork", "create timed out: ${e.message}", e)
        Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
        SeldaroLogger.e("RatingNetwork", "create I/O error: ${e.message}", e)
        // Remaining I/O failures, such as a refused connection or a dropped socket, become Network
        // "network_error". The fixed text is used when the exception has no message.
        Result.failure(ApiError.Network("network_error", message = e.message ?: "Network I/O error", cause = e))
    } catch (t: Throwable) {
        SeldaroLogger.e("RatingNetwork", "create failed: ${t.message}", t)
        // Anything not matched above, Errors included, is also reported as "network_error", so
        // every non-cancellation outcome ends in a Result.
        Result.failure(ApiError.Network("network_error", message = t.message ?: "Network request failed", cause = t))
    }
}

/**
 * Same flow as createAsync, but the endpoint key is "UPDATE_RATING" and the body decodes as
 * UpdateRatingResponse. The log lines use the operation name "update".
 */
suspend fun updateAsync(request: UpdateRatingRequest): Result<UpdateRatingResponse> {
    // A new key for each call means that retrying an update by calling again is not deduplicated
    // through this header.
    val key = IdempotencyKey.fresh()
    return try {
        com.seldaro.core.network.rest.seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/rating/", "UPDATE_RATING")) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }.let { response ->
            val httpCode = response.status.value
            // The operation name passed here only labels the capped reader's logs and errors; it
            // does not select the endpoint.
            readCappedResponseBody(response, "RatingNetwork", "update").fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e("RatingNetwork", "update: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e("RatingNetwork", "update: blank response body")
                        Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode))
                    } else {
                        try {
                            // A decode failure here still yields a Server "decode_error" with the
                            // 2xx status, even though the update may already have been applied on
                            // the server.
                            val decoded = json.decodeFromString(UpdateRatingResponse.serializer(), body)
                            SeldaroLogger.d("RatingNetwork", "update: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e("RatingNetwork", "update: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = httpCode))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: ResponseException) {
        Result.failure(apiErrorForResponseException(e, "RatingNetwork", "update"))
    } catch (e: HttpRequestTimeoutException) {
        SeldaroLogger.e("RatingNetwork", "update timed out: ${e.message}", e)
        Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
        SeldaroLogger.e("RatingNetwork", "update I/O error: ${e.message}", e)
        Result.failure(ApiError.Network("network_error", message = e.message ?: "Network I/O error", cause = e))
    } catch (t: Throwable) {
        SeldaroLogger.e("RatingNetwork", "update failed: ${t.message}", t)
        Result.failure(ApiError.Network("network_error", message = t.message ?: "Network request failed", cause = t))
    }
}

/**
 * Retrieval is also a POST with a JSON body and an Idempotency-Key, resolved under
 * "RETRIEVE_RATING". Error mapping is identical to createAsync.
 */
suspend fun retrieveAsync(request: RetrieveRatingRequest): Result<RetrieveRatingResponse> {
    val key = IdempotencyKey.fresh()
    return try {
        com.seldaro.core.network.rest.seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/rating/", "RETRIEVE_RATING")) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }.let { response ->
            val httpCode = response.status.value
            readCappedResponseBody(response, "RatingNetwork", "retrieve").fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e("RatingNetwork", "retrieve: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e("RatingNetwork", "retrieve: blank response body")
                        // A blank 2xx body for a retrieve becomes "empty_response". Callers cannot
                        // tell that apart from a missing rating unless the server answers with a
                        // non-2xx status.
                        Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode))
                    } else {
                        try {
                            val decoded = json.decodeFromString(RetrieveRatingResponse.serializer(), body)
                            SeldaroLogger.d("RatingNetwork", "retrieve: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e("RatingNetwork", "retrieve: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = httpCode))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: ResponseException) {
        // Timeouts and transport errors below map exactly as in createAsync. Only the operation
        // name in the logs differs.
        Result.failure(apiErrorForResponseException(e, "RatingNetwork", "retrieve"))
    } catch (e: HttpRequestTimeoutException) {
        SeldaroLogger.e("RatingNetwork", "retrieve timed out: ${e.message}", e)
        Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
        SeldaroLogger.e("RatingNetwork", "retrieve I/O error: ${e.message}", e)
        Result.failure(ApiError.Network("network_error", message = e.message ?: "Network I/O error", cause = e))
    } catch (t: Throwable) {
        SeldaroLogger.e("RatingNetwork", "retrieve failed: ${t.message}", t)
        Result.failure(ApiError.Network("network_error", message = t.message ?: "Network request failed", cause = t))
    }
}

/**
 * Delete follows the same flow under "DELETE_RATING". It still needs a non-blank JSON body that
 * decodes as DeleteRatingResponse to count as a success.
 */
suspend fun deleteAsync(request: DeleteRatingRequest): Result<DeleteRatingResponse> {
    val key = IdempotencyKey.fresh()
    return try {
        com.seldaro.core.network.rest.seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/rating/", "DELETE_RATING")) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }.let { response ->
            val httpCode = response.status.value
            readCappedResponseBody(response, "RatingNetwork", "delete").fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e("RatingNetwork", "delete: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e("RatingNetwork", "delete: blank response body")
                        // A 204 No Content answer to a delete is reported here as a failure,
                        // because the blank check comes before decoding.
                        Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode))
                    } else {
                        try {
                            val decoded = json.decodeFromString(DeleteRatingResponse.serializer(), body)
                            SeldaroLogger.d("RatingNetwork", "delete: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e("RatingNetwork", "delete: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = httpCode))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: ResponseException) {
        Result.failure(apiErrorForResponseException(e, "RatingNetwork", "delete"))
    } catch (e: HttpRequestTimeoutException) {
        SeldaroLogger.e("RatingNetwork", "delete timed out: ${e.message}", e)
        Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
        SeldaroLogger.e("RatingNetwork", "delete I/O error: ${e.message}", e)
        Result.failure(ApiError.Network("network_error", message = e.message ?: "Network I/O error", cause = e))
    } catch (t: Throwable) {
        SeldaroLogger.e("RatingNetwork", "delete failed: ${t.message}", t)
        Result.failure(ApiError.Network("network_error", message = t.message ?: "Network request failed", cause = t))
    }
}

/**
 * The summary request uses endpoint key "GET_RATING_SUMMARY" and decodes as
 * GetRatingSummaryResponse. Logs are tagged "getSummary".
 */
suspend fun getSummaryAsync(request: GetRatingSummaryRequest): Result<GetRatingSummaryResponse> {
    val key = IdempotencyKey.fresh()
    return try {
        com.seldaro.core.network.rest.seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/rating/", "GET_RATING_SUMMARY")) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }.let { response ->
            val httpCode = response.status.value
            // The reader is given "getSummary", which matches the method name rather than the
            // endpoint key.
            readCappedResponseBody(response, "RatingNetwork", "getSummary").fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e("RatingNetwork", "getSummary: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e("RatingNetwork", "getSummary: blank response body")
                        Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode))
                    } else {
                        try {
                            val decoded = json.decodeFromString(GetRatingSummaryResponse.serializer(), body)
                            SeldaroLogger.d("RatingNetwork", "getSummary: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e("RatingNetwork", "getSummary: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = httpCode))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: ResponseException) {
        // The same operation name reaches apiErrorForResponseException, so errors from this call
        // can be told apart from those of the other four.
        Result.failure(apiErrorForResponseException(e, "RatingNetwork", "getSummary"))
    } catch (e: HttpRequestTimeoutException) {
        SeldaroLogger.e("RatingNetwork", "getSummary timed out: ${e.message}", e)
        Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
        SeldaroLogger.e("RatingNetwork", "getSummary I/O error: ${e.message}", e)
        Result.failure(ApiError.Network("network_error", message = e.message ?: "Network I/O error", cause = e))
    } catch (t: Throwable) {
        SeldaroLogger.e("RatingNetwork", "getSummary failed: ${t.message}", t)
        Result.failure(ApiError.Network("network_error", message = t.message ?: "Network request failed", cause = t))
    }
}


    // --- Callback --------------------------------------------------------------

    override fun create(request: CreateRatingRequest, onResult: (CreateRatingResponse?) -> Unit) {
        // onResult runs on a Dispatchers.Default thread. A failed request is logged inside
        // createAsync and the callback receives null.
        scope.launch { onResult(createAsync(request).getOrNull()) }
    }

    /**
     * Like create, the callback receives null on failure and runs on Dispatchers.Default.
     */
    override fun update(request: UpdateRatingRequest, onResult: (UpdateRatingResponse?) -> Unit) {
        // Every call starts its own coroutine. Results of several calls in flight can arrive in
        // any order, and the caller cannot cancel them.
        scope.launch { onResult(updateAsync(request).getOrNull()) }
    }

    /**
     * A null result stands for every failure kind alike, whether timeout, HTTP error, blank body
     * or decode error. Call retrieveAsync when the ApiError is needed.
     */
    override fun retrieve(request: RetrieveRatingRequest, onResult: (RetrieveRatingResponse?) -> Unit) {
        scope.launch { onResult(retrieveAsync(request).getOrNull()) }
    }

    /**
     * The callback runs after the delete coroutine finishes. If onResult throws, the exception
     * goes to the scope's handler and not to the caller of delete.
     */
    override fun delete(request: DeleteRatingRequest, onResult: (DeleteRatingResponse?) -> Unit) {
        scope.launch { onResult(deleteAsync(request).getOrNull()) }
    }

    /**
     * The SupervisorJob means a throwing onResult here does not stop callbacks for other calls
     * made on this instance.
     */
    override fun getSummary(request: GetRatingSummaryRequest, onResult: (GetRatingSummaryResponse?) -> Unit) {
        scope.launch { onResult(getSummaryAsync(request).getOrNull()) }
    }

}
