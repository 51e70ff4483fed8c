/*
 * Sends storage-location operations to the REST API as JSON POST requests: create, update, delete,
 * a single retrieve, and listings by warehouse or by zone. Each request goes to a route under
 * /api/storage-location/ resolved through SeldaroConfig, with an Idempotency-Key requested from
 * IdempotencyKey.fresh() on every call. The six overrides report through an onResult callback and
 * turn every failure into null. The matching Async methods return a Result whose failure carries
 * an ApiError, or the error from the capped body read. The callback family decodes with decoder
 * and a nullable type, the Async family with AppJson.json and a non-null serializer; no mutable
 * state is kept between calls, and shared() looks the instance up in Koin.
 */
package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.location.network.CreateStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.CreateStorageLocationResponse
import com.seldaro.core.feature.inventory.location.network.DeleteStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.DeleteStorageLocationResponse
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationResponse
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsByWarehouseRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsByZoneRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsResponse
import com.seldaro.core.feature.inventory.location.network.UpdateStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.UpdateStorageLocationResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * File-level log tag. retrieveAsync is the only method that reads it; the other Async methods
 * declare a local tag with the same text, and the callback methods use the companion TAG or the
 * literal string.
 */
private const val tag = "StorageLocationNetwork"

class StorageLocationNetwork : BaseNetwork(), IStorageLocationNetwork{

    /**
     * Used only by the Async methods. They decode with a non-null serializer, so a 2xx body of
     * literal null fails there as decode_error. The callback methods, by contrast, hand such a
     * body on as a null result.
     */
    private val json: Json = AppJson.json

    /**
     * Create storage location
     */
    override suspend fun create(
        request: CreateStorageLocationRequest,
        onResult: (CreateStorageLocationResponse?) -> Unit
    ) {
        // The endpoint is resolved before the try, so an exception from the config lookup reaches
        // the caller instead of becoming onResult(null).
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/storage-location/",
            "create"
        )

        // Set only on the decoded-result path, just before the callback runs. If onResult itself
        // then throws, the catch rethrows instead of calling onResult(null) a second time.
        var delivered = false
        try {

            val idempotencyKey = IdempotencyKey.fresh()

            val response: HttpResponse =  seldaroClient.post(url) {
                contentType(ContentType.Application.Json)

                header("Idempotency-Key", idempotencyKey)

                setBody(request)
            }

            // The whole body is read as text before the status is looked at, so the blank test
            // below applies to error replies as well.
            val responseText = response.bodyAsText()

            // A blank body yields null whatever the status; for example, a 500 with empty text
            // ends here rather than at the HTTP check.
            if (responseText.isBlank()) {
                SeldaroLogger.e("StorageLocationNetwork", "create: null response or payload")
                onResult(null)
                return
            }

            // Reached once the body is non-blank but before the status is checked, so a non-2xx
            // reply with a body logs this line and then the HTTP error line.
            SeldaroLogger.d("StorageLocationNetwork", "create: success")

            // A non-2xx reply is reported only as null; its body text is neither parsed nor passed
            // on.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("StorageLocationNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer lets a body of literal null decode to null, which onResult
            // receives just like a failure. Malformed JSON throws into the catch and also ends as
            // null.
            val decoded = decoder.decodeFromString(
                CreateStorageLocationResponse.serializer().nullable,
                responseText
            )
            delivered = true
            onResult(decoded)

        } catch (e: Throwable) {
            // Coroutine cancellation must propagate instead of being reported as a failure
            if (e is CancellationException) throw e
            // After delivery the exception came from the callback, not the request, so it is
            // rethrown rather than reported as a failed call. Cancellation is checked first, so it
            // propagates in either case.
            if (delivered) throw e
            SeldaroLogger.e("StorageLocationNetwork", "create failed: ${e.message}", e)
            onResult(null)
        }
    }

    // Update operation of the storage location network client:
    // it posts the request, decodes the text reply and passes the result to the callback.
    override suspend fun update(
        request: UpdateStorageLocationRequest,
        onResult: (UpdateStorageLocationResponse?) -> Unit
    ) {
        // Same rule as in create: only the decoded-result path sets it, so an exception thrown by
        // onResult there is rethrown, not followed by onResult(null).
        var delivered = false
        try {
            // Unlike create, the endpoint lookup sits inside the try, so a config failure here
            // becomes onResult(null) instead of an exception at the caller.
            val path = SeldaroConfig
                .shared()
                .getRestApiEndPointFor(
                    "/api/storage-location/",
                    "update"
                )

            val idempotencyKey = IdempotencyKey.fresh()

            val response: HttpResponse = seldaroClient.post(path) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Read before the status check; blank text ends as null for any status.
            val raw = response.bodyAsText()

            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "update: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "update: success")

            // Checked only after the blank test, so this branch sees non-2xx replies that carried
            // some body text.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // A body of literal null decodes to null and is delivered as a result, with delivered
            // set beforehand.
            val decoded = decoder.decodeFromString(
                UpdateStorageLocationResponse.serializer().nullable,
                raw
            )
            delivered = true
            onResult(decoded)

        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // The cancellation test on the line above runs first, so cancellation propagates even
            // when it arrives after the callback has run.
            if (delivered) throw t
            SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
            onResult(null)
        }
    }

    // Posts the delete request, reads the response text and decodes the result.
    override suspend fun delete(
        request: DeleteStorageLocationRequest,
        onResult: (DeleteStorageLocationResponse?) -> Unit
    ) {
        // Resolved outside the try; a failure in the lookup propagates to the caller rather than
        // reaching onResult.
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/storage-location/",
            "delete"
        )

        // Guards against the catch invoking onResult again after the decoded result has been
        // handed over.
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("StorageLocationNetwork", "delete: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("StorageLocationNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("StorageLocationNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable type argument plays the same part as the nullable serializer in create:
            // a literal null body is delivered as a null result.
            val decoded = decoder.decodeFromString<DeleteStorageLocationResponse?>(body)
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            // An exception raised by onResult after delivery is rethrown to the caller; anything
            // earlier is logged and reported as null.
            if (delivered) throw e
            SeldaroLogger.e("StorageLocationNetwork", "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Posts the request, reads the response text and hands the decoded
     * result, or null on failure, to the callback.
     */
    override suspend fun retrieve(
        request: RetrieveStorageLocationRequest,
        onResult: (RetrieveStorageLocationResponse?) -> Unit
    ) {
        // Resolved outside runCatching, so a lookup failure is thrown to the caller. The route
        // name is get, while the logs call the operation retrieve.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/storage-location/", "get")
        var delivered = false
        // runCatching catches every Throwable, cancellation included, so onFailure must rethrow
        // cancellation itself. With no early returns here, the outcome is chosen by the nested
        // if/else.
        runCatching {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // bodyAsText gives a non-null String, so this acts as a plain blank test: a blank body
            // goes to the outer else and yields null.
            if (!body.isNullOrBlank()) {
                SeldaroLogger.d(TAG, "retrieve: success")
                if (response.status.isSuccess()) {
                    // A body of literal null becomes a null result through the nullable type
                    // argument.
                    val decoded = decoder.decodeFromString<RetrieveStorageLocationResponse?>(body)
                    delivered = true
                    onResult(decoded)
                } else {
                    SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                    onResult(null)
                }
            } else {
                SeldaroLogger.e(TAG, "retrieve: null response or payload")
                onResult(null)
            }
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // Checked after the cancellation test. An exception from onResult with a decoded value
            // therefore escapes instead of producing a second callback with null.
            if (delivered) throw throwable
            SeldaroLogger.e(TAG, "retrieve failed: ${throwable.message}", throwable)
            onResult(null)
        }
    }

    /**
     * Lists the storage locations of the warehouse in request through the list-by-warehouse route.
     * It applies the same blank, status and decode steps as create and hands the result, or null,
     * to onResult.
     */
    override suspend fun listByWarehouse(
        request: RetrieveStorageLocationsByWarehouseRequest,
        onResult: (RetrieveStorageLocationsResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared()
            .getRestApiEndPointFor(
                "/api/storage-location/",
                "list-by-warehouse"
            )

        // Set only on the decoded path, so a callback failure after delivery is rethrown by the
        // catch below.
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient
                .post(apiRoute) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            val responseBody = response.bodyAsText()

            if (responseBody.isBlank()) {
                SeldaroLogger.e("StorageLocationNetwork", "listByWarehouse: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("StorageLocationNetwork", "listByWarehouse: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("StorageLocationNetwork", "listByWarehouse: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer turns a literal null body into a null result, delivered like
            // any other.
            val decoded = decoder.decodeFromString(
                RetrieveStorageLocationsResponse.serializer().nullable,
                responseBody
            )
            delivered = true
            onResult(decoded)

        } catch (cause: Throwable) {
            // Tested before cancellation here, the reverse of the other callback methods. Both
            // branches rethrow, so the order does not change the outcome.
            if (delivered) throw cause
            // Coroutine cancellation must propagate instead of being reported as a failure
            if (cause is CancellationException) {
                throw cause
            }
            SeldaroLogger.e("StorageLocationNetwork", "listByWarehouse failed: ${cause.message}", cause)
            onResult(null)
        }
    }

    /**
     * Lists the storage locations of the zone in [request]. Delivers the decoded response via
     * [onResult], or null on a blank body, a non-success status or a failure.
     */
    override suspend fun listByZone(
        request: RetrieveStorageLocationsByZoneRequest,
        onResult: (RetrieveStorageLocationsResponse?) -> Unit,
    ) {
        // The list-by-zone route is resolved outside runCatching, so a lookup failure reaches the
        // caller.
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/storage-location/", "list-by-zone")
        var delivered = false
        runCatching {
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                // The key is requested inside the request builder instead of beforehand, which
                // still gives this request its own key.
                header(
                    "Idempotency-Key",
                    IdempotencyKey.fresh(),
                )
                this.setBody(request)
            }
            val body = response.bodyAsText()
            // Blank text ends as null for any status, the same as in the other callback methods.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "listByZone: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d(TAG, "listByZone: success")
                if (response.status.isSuccess()) {
                    val decoded = decoder.decodeFromString(
                        RetrieveStorageLocationsResponse.serializer().nullable,
                        body,
                    )
                    delivered = true
                    onResult(decoded)
                } else {
                    SeldaroLogger.e(TAG, "listByZone: HTTP ${response.status.value}")
                    onResult(null)
                }
            }
        }.onFailure {
            // Delivered is tested first, so any exception after delivery, cancellation included,
            // is rethrown. Otherwise cancellation is rethrown and everything else becomes
            // onResult(null).
            if (delivered) throw it
            when (it) {
                is CancellationException -> throw it
                else -> {
                    SeldaroLogger.e(TAG, "listByZone failed: ${it.message}", it)
                    onResult(null)
                }
            }
        }
    }

    /**
     * Ktor HTTP implementation of [IStorageLocationNetwork].
     *
     * Active endpoint: `POST /api/storage-location/create`.
     *
     * Every call sends a freshly generated `Idempotency-Key` header.
     */
    suspend fun createAsync(
        request: CreateStorageLocationRequest
    ): Result<CreateStorageLocationResponse> {
        // New idempotency key for each call.
        val idempotencyKey = IdempotencyKey.fresh()

        // Local tag shadowing the file-level one with the same text. The method name labels log
        // lines and is passed to the shared error mappers.
        val tag = "StorageLocationNetwork"
        val method = "create"

        // Everything after key generation, including the endpoint lookup, runs inside this try, so
        // any failure from here on becomes a failed Result.
        return try {
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/storage-location/", "create")

            // Uses the post overload that takes no URL and sets it through url(endpoint) in the
            // builder; the request sent matches the other methods.
            val response = seldaroClient.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Capped body read (BaseNetwork); a failed read is returned as is.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            // Captured once for the log lines and for the status carried by each ApiError.Server
            // below.
            val code = response.status.value

            // Status is checked before blankness, so a non-2xx reply with an empty body goes to
            // apiErrorForErrorBody rather than empty_response. For example, a 404 with empty text
            // yields apiErrorForErrorBody(404, "").
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }

            // A blank 2xx body is treated as a server fault instead of a decode failure.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status = code)
                )
            }

            return try {
                // With the non-null serializer, a 2xx body of null or of the wrong shape throws
                // here and becomes decode_error carrying the HTTP status.
                val parsed = json.decodeFromString(CreateStorageLocationResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                // Rethrown ahead of the Exception handler because CancellationException is itself
                // an Exception; otherwise it would be turned into decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status = code)
                )
            }

        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Ktor throws ResponseException for non-2xx replies when the client validates
            // responses; the shared helper turns it into the returned error.
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // This handler sits before the IOException and Throwable handlers, so a request
            // timeout maps to ApiError.Timeout rather than network_error.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            // Falls back to a fixed message when the exception has none, so the ApiError message
            // is never null.
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            // Anything else, such as a failure in the endpoint lookup inside this try, also
            // becomes network_error, with the throwable kept as cause.
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }

    /**
     * Part of the storage location network client: it holds the update call,
     * which posts a change to a storage location and maps its outcomes to a Result.
     */
    suspend fun updateAsync(request: UpdateStorageLocationRequest): Result<UpdateStorageLocationResponse> {
        val tag = "StorageLocationNetwork"
        val op = "update"
        // Generated before the try, so an exception from key generation reaches the caller instead
        // of a failed Result; the other Async methods do the same.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/storage-location/", "update")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpStatus = response.status.value
            // A failed capped read is returned as it is, so callers get whatever error
            // readCappedResponseBody produced rather than an ApiError built here.
            val bodyText = response.readCappedResponseBody(tag, op).getOrElse {
                return Result.failure<UpdateStorageLocationResponse>(it)
            }
            // Same order as createAsync: HTTP status first, then blankness, then decoding.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, bodyText))
            }
            // A blank 2xx body can't be decoded, so it fails as empty_response.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = httpStatus,
                    ),
                )
            }
            // A 2xx body that doesn't decode as the expected shape is reported as a
            // server decode_error rather than a network failure.
            try {
                // Non-null serializer: a literal null or a wrongly shaped 2xx body lands in the
                // decode_error branch below.
                val result = json.decodeFromString(
                    UpdateStorageLocationResponse.serializer(),
                    bodyText,
                )
                SeldaroLogger.d(tag, "$op: success")
                Result.success(result)
            } catch (ce: CancellationException) {
                // Must precede the Exception handler below, or cancellation during decoding would
                // be reported as decode_error.
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = httpStatus,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            // Non-2xx responses thrown by Ktor are mapped to an ApiError by the shared helper.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            // Keeps the real message and the throwable.
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            // Any other failure falls back to Network with the real message and throwable.
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                ),
            )
        }
    }

    /**
     * Deletes through the delete route and maps outcomes as createAsync does. Here the checks form
     * one if/else chain whose value is the result of the try, so only a failed capped read returns
     * early.
     */
    suspend fun deleteAsync(request: DeleteStorageLocationRequest): Result<DeleteStorageLocationResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "StorageLocationNetwork"
        val method = "delete"
        return try {
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/storage-location/",
                "delete"
            )

            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value

            // The body is read with a size cap; a failed read is returned as it is.
            val responseString = response.readCappedResponseBody(tag, method)
                .getOrElse { return Result.failure(it) }

            // A 200 whose body is only whitespace passes this check and ends in the empty_response
            // branch with status 200.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, responseString))
            } else if (responseString.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                // The value of this inner try becomes the value of the else branch, and through it
                // the method's result.
                try {
                    val decoded = json.decodeFromString(
                        DeleteStorageLocationResponse.serializer(),
                        responseString,
                    )
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Rethrown before the Exception handler so cancellation during decoding is not
                    // turned into decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            httpCode
                        ))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Ktor's ResponseException for a rejected status is mapped by the shared helper under
            // this method's name.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /** Retrieves storage locations. Call this method with a [RetrieveStorageLocationRequest] object. */
    suspend fun retrieveAsync(request: RetrieveStorageLocationRequest): Result<RetrieveStorageLocationResponse> {
        // Fresh idempotency key sent with the request.
        val idempotencyKey = IdempotencyKey.fresh()

        // No local tag is declared in this method, so tag here is the file-level constant.
        return try {
            val endpoint =
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/storage-location/",
                    "get",
                )

            val httpResponse =
                seldaroClient
                    .post(endpoint) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", idempotencyKey)
                        setBody(request)
                    }

            // The capped read below exits with return@retrieveAsync. This leaves the whole method
            // from the inline getOrElse lambda, just as the plain return does in the other Async
            // methods.
            val statusCode = httpResponse.status.value
            // Bounded read of the response body.
            val raw =
                httpResponse.readCappedResponseBody(tag, "retrieve").getOrElse { return@retrieveAsync Result.failure(it) }

            // A non-2xx reply is mapped from its body even when that body is blank.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "retrieve: HTTP error ($statusCode)")
                return@retrieveAsync Result.failure(apiErrorForErrorBody(statusCode, raw))
            }

            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "retrieve: blank response body")
                return@retrieveAsync Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        statusCode,
                    ),
                )
            }
            // This try is the last expression of the outer try, so its success or decode_error
            // value is what the method returns.
            try {
                val decoded =
                    json.decodeFromString(RetrieveStorageLocationResponse.serializer(), raw)
                SeldaroLogger.d(tag, "retrieve: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "retrieve: 2xx body failed to decode: ${e.message}", e)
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
            Result.failure(apiErrorForResponseException(e, tag, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            // Placed before the IOException and Throwable handlers so a timeout keeps its own
            // ApiError type.
            SeldaroLogger.e(tag, "retrieve timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "retrieve I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "retrieve failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    /**
     * Lists the storage locations of a warehouse through the list-by-warehouse route and maps
     * outcomes to a Result in the same order as the other Async methods.
     */
    suspend fun listByWarehouseAsync(
       request:RetrieveStorageLocationsByWarehouseRequest
    ): Result<RetrieveStorageLocationsResponse> {
val idempotencyKey = IdempotencyKey.fresh()
        val tag = "StorageLocationNetwork"
        val methodName = "listByWarehouse"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
               "/api/storage-location/","list-by-warehouse"
            )
            // request with method set to HttpMethod.Post sends the same JSON POST as the post
            // helper used elsewhere.
            val response: HttpResponse = client.request(endpoint) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, methodName)
            // Returns the read failure unchanged. Past this line the read is known to have
            // succeeded, so getOrThrow below cannot throw.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$methodName: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // Blankness is tested only after the status check, so an empty body on a 2xx reply
            // becomes empty_response carrying that status.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$methodName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = statusCode
                    )
                )
            }
            try {
                // The reified non-null type argument means a literal null body throws and is
                // reported as decode_error.
                val decoded =
                    json.decodeFromString<RetrieveStorageLocationsResponse>(body)
                SeldaroLogger.d(tag, "$methodName: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(
                    tag,
                    "$methodName: 2xx body failed to decode: ${e.message}", e
                )
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = statusCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // A ResponseException from Ktor is mapped by the shared helper under the name
            // listByWarehouse.
            Result.failure(
                apiErrorForResponseException(
                    e,
                    tag,
                    methodName
                )
            )
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$methodName timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$methodName I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$methodName failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }

    // Posts the request and maps HTTP, decoding and transport failures to a failed Result.
    suspend fun listByZoneAsync(request: RetrieveStorageLocationsByZoneRequest): Result<RetrieveStorageLocationsResponse> {
        // Generated before the try, so a failure here is thrown to the caller rather than returned
        // as a Result.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "StorageLocationNetwork"
        val method = "listByZone"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/storage-location/",  "list-by-zone")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // fold is inline, so the CancellationException thrown inside onSuccess still reaches
            // the outer catch and is rethrown. The value of fold is the method's result, and a
            // failed read passes through unchanged.
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    when {
                        // The when branches keep the shared order: a non-2xx status wins over a
                        // blank body, and decoding happens only for a non-blank 2xx body.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                            Result.failure(apiErrorForErrorBody(httpCode, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e(tag, "$method: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", httpCode)
                            )
                        }
                        else -> try {
                            // A literal null or a mismatched body throws and becomes decode_error
                            // with the HTTP status.
                            val decoded = json.decodeFromString<RetrieveStorageLocationsResponse>(body)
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
            // Non-2xx replies that Ktor raises as ResponseException are mapped by the shared
            // helper.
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
     * Holds the tag used by update, retrieve and listByZone, and the Koin lookup.
     */
    companion object {
        private const val TAG = "StorageLocationNetwork"
    

        /**
         * Resolves the instance from the root scope of the global Koin. Koin must be started with
         * a StorageLocationNetwork definition, or the lookup throws; whether repeated calls return
         * the same instance depends on that definition.
         */
        fun shared(): StorageLocationNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get<StorageLocationNetwork>()
    
    }
}
