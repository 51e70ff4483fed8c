/*
 * Wraps the support ticket REST API. Each operation builds a route under tickets/, sends a JSON
 * body with a fresh Idempotency-Key (listing comments uses a bodiless GET instead) and reads the
 * reply. HTTP error statuses, blank bodies, undecodable JSON, timeouts and I/O failures all become
 * ApiError failures. The decoded envelope then passes through mapEnvelope, which checks the
 * server's own success flag before shaping a ticket, ticket list or comment response. The callback
 * entry points launch the suspend Async methods on a private supervisor scope and pass the value,
 * or null, to onResult. The Async methods let only cancellation escape as an exception.
 */
package com.seldaro.commerce.feature.support.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.model.SupportTicket
import com.seldaro.core.feature.support.network.AddTicketCommentRequest
import com.seldaro.core.feature.support.network.AssignSupportTicketRequest
import com.seldaro.core.feature.support.network.CloseSupportTicketRequest
import com.seldaro.core.feature.support.network.CreateSupportTicketRequest
import com.seldaro.core.feature.support.network.ReopenSupportTicketRequest
import com.seldaro.core.feature.support.network.ResolveSupportTicketRequest
import com.seldaro.core.feature.support.network.RetrieveSupportTicketsRequest
import com.seldaro.core.feature.support.network.RetrieveTicketCommentsRequest
import com.seldaro.core.feature.support.network.SupportTicketListResponse
import com.seldaro.core.feature.support.network.SupportTicketResponse
import com.seldaro.core.feature.support.network.TicketCommentListResponse
import com.seldaro.core.feature.support.network.TicketCommentResponse
import com.seldaro.core.feature.support.network.UpdateSupportTicketRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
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
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import org.koin.mp.KoinPlatform

/**
 * Holds the log tag that postTicketInternal refers to by its fully qualified name. It is the same
 * string as the companion's TAG and the local tag values in the other methods, so log lines from
 * every path share one tag.
 */
private object SupportNetworkTag {
    const val TAG = "SupportNetwork"
}

/**
 * Sends support ticket and ticket comment requests; each entry point launches
 * its request on a background scope and reports the response through onResult.
 * Ktor implementation of [ISupportNetwork]. Support API calls: requests are sent as JSON and the
 * replies are turned into results.
 */
@StabilityInferred(parameters = 0)
public class SupportNetwork : ISupportNetwork {
    /**
     * The single Json instance for all decoding in this class. Reply bodies are parsed into
     * JsonObject with it, and envelope payloads are decoded into SupportTicket or
     * TicketCommentListResponse through it, so its settings decide how unknown keys and type
     * mismatches in replies are treated.
     */
    public val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later requests still
     * run. Work runs on Dispatchers.Default, and an exception that escapes a launch, such as one
     * thrown by an onResult callback, reaches the logging handler under TAG. Nothing in this class
     * cancels the scope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * onResult runs on a Dispatchers.Default worker, not on the caller's thread, so a caller that
     * touches UI state must switch threads itself. Two calls made one after the other may finish
     * in either order.
     */
    override fun createTicket(
        request: CreateSupportTicketRequest,
        onResult: (SupportTicketResponse?) -> Unit,
    ) {
        // Returns at once without waiting for the request; on failure onResult gets null. The other
        // entry points follow the same pattern.
        scope.launch {
            createTicketBlock(
                request = request,
                onResult = onResult,
            )
        }
    }

    /**
     * A null here covers both a failed request and a success envelope whose payload is not an
     * array, because retrieveTicketsAsync turns the second case into a missing_data failure.
     */
    override fun retrieveTickets(
        request: RetrieveSupportTicketsRequest,
        onResult: (SupportTicketListResponse?) -> Unit,
    ) {
        scope.launch {
            retrieveTicketsBlock(
                request = request,
                onResult = onResult,
            )
        }
    }

    /**
     * onResult still gets a response when the success envelope has no payload. Its ticket is then
     * null, which is the only way a callback can tell that case apart from a failed call, where
     * the whole value is null.
     */
    override fun updateTicket(
        request: UpdateSupportTicketRequest,
        onResult: (SupportTicketResponse?) -> Unit,
    ) {
        scope.launch {
            updateTicketBlock(
                request = request,
                onResult = onResult,
            )
        }
    }

    /**
     * The request goes through the generic execute helper rather than an inlined request body. The
     * callback contract is the same as for the other entry points: null for any failure.
     */
    override fun assignTicket(
        request: AssignSupportTicketRequest,
        onResult: (SupportTicketResponse?) -> Unit,
    ) {
        scope.launch {
            assignTicketBlock(
                request = request,
                onResult = onResult,
            )
        }
    }

    /**
     * Resolution is sent as a status change to tickets/{id}/status. The callback sees null if the
     * server rejects the change or reports it as unsuccessful.
     */
    override fun resolveTicket(
        request: ResolveSupportTicketRequest,
        onResult: (SupportTicketResponse?) -> Unit,
    ) {
        scope.launch {
            resolveTicketBlock(
                request = request,
                onResult = onResult,
            )
        }
    }

    override fun closeTicket(
        request: CloseSupportTicketRequest,
        onResult: (SupportTicketResponse?) -> Unit,
    ) {
        scope.launch {
            closeTicketBlock(
                request = request,
                onResult = onResult,
            )
        }
    }

    override fun reopenTicket(
        request: ReopenSupportTicketRequest,
        onResult: (SupportTicketResponse?) -> Unit,
    ) {
        scope.launch {
            reopenTicketBlock(
                request = request,
                onResult = onResult,
            )
        }
    }

    /**
     * A null here also covers a success envelope that lacks id, ticketId, message or createdAt,
     * because requireString throws inside mapEnvelope and the failure is then dropped by
     * getOrNull.
     */
    override fun addComment(
        request: AddTicketCommentRequest,
        onResult: (TicketCommentResponse?) -> Unit,
    ) {
        scope.launch {
            addCommentBlock(
                request = request,
                onResult = onResult,
            )
        }
    }

    /**
     * This is the only entry point whose request is a GET. It carries no body and no
     * Idempotency-Key.
     */
    override fun retrieveComments(
        request: RetrieveTicketCommentsRequest,
        onResult: (TicketCommentListResponse?) -> Unit,
    ) {
        scope.launch {
            retrieveCommentsBlock(
                request = request,
                onResult = onResult,
            )
        }
    }

    /** Create a new support ticket. `POST url("create")` with a fresh Idempotency-Key. */
    suspend fun createTicketAsync(request: CreateSupportTicketRequest): Result<SupportTicketResponse> {
        // The method name is only used as a label in log lines and in ApiError messages. It does
        // not take part in routing.
        val method = "createTicket"
        val apiRoute = url("create")
        val body = request.toWire()
        // The key is made once, before the request is sent, so it stays fixed for this call.
        // Calling createTicketAsync again produces a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupportNetwork"

        // Every failure is turned into a failed Result carrying an ApiError.
        val result: Result<JsonObject> = try {
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            // The numeric status is captured before the body is read, so every ApiError built
            // below carries the real HTTP code.
            val httpCode = response.status.value
            // A failed body read is passed on unchanged through onFailure. For a read that
            // succeeds, the status test comes before the blank test, so an error status with an
            // empty body is still mapped through apiErrorForErrorBody rather than reported as
            // empty_response.
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { bodyText ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, bodyText))
                    } else if (bodyText.isBlank()) {
                        // isBlank also treats a body made only of spaces or line breaks as empty,
                        // so such a 2xx reply fails with empty_response and never reaches the
                        // decoder.
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", httpCode)
                        )
                    } else {
                        try {
                            // Decoding into JsonObject fails for any JSON that is not an object,
                            // for example a top-level array. That case lands in the decode_error
                            // branch below, carrying the real status.
                            val decoded = json.decodeFromString(JsonObject.serializer(), bodyText)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Rethrown before the generic Exception catch, so a cancelled
                            // coroutine stops instead of being reported as a decode error.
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
            // java.util.concurrent.CancellationException is the class coroutine cancellation uses
            // on the JVM. Without this first catch, the Throwable branch below would swallow
            // cancellation and turn it into a network_error result.
            throw e
        } catch (e: ResponseException) {
            // Ktor raises ResponseException for a non-2xx reply when the client validates
            // statuses. It is mapped by apiErrorForResponseException, which gets the tag and
            // method name, instead of going through the body checks above.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // This catch must stay before the IOException catch. Ktor's timeout exception is an
            // IOException on the JVM, so if it were moved below, timeouts would be reported as
            // network_error instead of ApiError.Timeout.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Anything not matched above, including a failure to serialize the request body, is
            // labelled network_error. The throwable's message is used when present, otherwise a
            // fixed fallback.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }

        // The transport stage yields only the raw envelope. mapTicketEnvelope then applies the
        // server's success flag and decodes the payload into a ticket, so a 2xx reply can still
        // end as a failure.
        return result.mapTicketEnvelope("createTicket")
    }

    suspend fun retrieveTicketsAsync(
        request: RetrieveSupportTicketsRequest,
    ): Result<SupportTicketListResponse> {
        val tag = "SupportNetwork"
        val method = "retrieveTickets"
        // Listing uses a POST to tickets/list with the request as a JSON body, and like the write
        // calls it carries a fresh Idempotency-Key.
        val apiRoute = url("list")
        val wire = request.toWire()
        val idempotencyKey = IdempotencyKey.fresh()
        // Posts the request and maps every failure to an ApiError result.
        val envelope: Result<JsonObject> = try {
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(wire)
            }

            val code = response.status.value
            // Same read step as in the other methods, written in receiver form. A failed read is
            // returned as the result by onFailure below.
            val bodyResult = response.readCappedResponseBody(tag, method)
            bodyResult.fold(
                onSuccess = { rawBody ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                        Result.failure(apiErrorForErrorBody(code, rawBody))
                    } else if (rawBody.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                status = code,
                            ),
                        )
                    } else {
                        try {
                            val obj = json.decodeFromString(JsonObject.serializer(), rawBody)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(obj)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    status = code,
                                ),
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t),
            )
        }
        // ensureData turns a success envelope whose payload is missing or not an array into a
        // missing_data failure with status 200. An empty array is still a success, with an empty
        // ticket list.
        return envelope.mapEnvelope("retrieveTickets") { obj ->
            ensureData(obj.parseSupportTicketListResponse(), "retrieveTickets")
        }
    }

    suspend fun updateTicketAsync(request: UpdateSupportTicketRequest): Result<SupportTicketResponse> {
        val method = "updateTicket"
        // The id is joined with plain string concatenation. For an id of 42 the path handed to url
        // is 42/update, which ticketsPath turns into tickets/42/update.
        val apiRoute = url(request.id + "/update")
        val body = request.toWire()
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupportNetwork"
        val envelope: Result<JsonObject> = try {
            val response: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val httpCode = response.status.value
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { responseBody ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, responseBody))
                    } else if (responseBody.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", httpCode)
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString(JsonObject.serializer(), responseBody)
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
                                    httpCode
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
        // Same second stage as createTicketAsync: the server's success flag is checked first, and
        // then the payload, if present, becomes the ticket.
        return envelope.mapTicketEnvelope("updateTicket")
    }

    // Runs the request and turns every outcome, success or failure, into a Result.
    // Only cancellation is rethrown.
    private suspend fun <T : Any> execute(
        block: suspend HttpClient.() -> HttpResponse,
        decode: (String) -> T,
        method: String,
    ): Result<T> {
        val tag = "SupportNetwork"
        val outcome: Result<T> = try {
            val client = seldaroClient
            // block runs with the client as its receiver. The caller therefore picks the verb,
            // route, headers and body, while this helper owns reading the body and mapping errors.
            val response = client.block()
            val status = response.status.value
            // A failed or refused body read is returned as is. The checks in the when below then
            // run in order: error status, then blank body, then decode, so the first match wins.
            val bodyResult = response.readCappedResponseBody(tag, method)
            bodyResult.fold(
                onFailure = { Result.failure<T>(it) },
                onSuccess = { body ->
                    when {
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                            Result.failure<T>(apiErrorForErrorBody(status, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e(tag, "$method: blank response body")
                            Result.failure<T>(
                                ApiError.Server(
                                    code = "empty_response",
                                    message = "Server returned empty response",
                                    status = status,
                                ),
                            )
                        }
                        else -> try {
                            // decode is the parser the caller supplies. Any Exception it throws,
                            // other than cancellation, becomes a decode_error ApiError carrying
                            // the response status.
                            val decoded = decode(body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (ce: CancellationException) {
                            throw ce
                        } catch (decodeCause: Exception) {
                            SeldaroLogger.e(
                                tag,
                                "$method: 2xx body failed to decode: ${decodeCause.message}",
                                decodeCause,
                            )
                            Result.failure<T>(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${decodeCause.message}",
                                    status = status,
                                ),
                            )
                        }
                    }
                },
            )
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", message = t.message ?: "Network request failed", cause = t))
        }
        // The result is always a Result. Apart from the cancellation rethrown above, every failure
        // path has already been converted into an ApiError.
        return outcome
    }


    public suspend fun assignTicketAsync(request: AssignSupportTicketRequest): Result<SupportTicketResponse> {
        val apiRoute = url("${request.id}/assign")
        // Only assignedTo goes into the JSON body; the ticket id travels in the route built just
        // above.
        val body = WireAssignTicketRequest(request.assignedTo)
        // The key is captured outside the block lambda, so it is fixed for this call even though
        // the lambda only runs inside execute.
        val idempotencyKey = IdempotencyKey.fresh()
        return execute(
            block = {
                post(apiRoute) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(body)
                }
            },
            decode = { json.decodeFromString(JsonObject.serializer(), it) },
            method = "assignTicket",
        ).mapTicketEnvelope("assignTicket")
    }

    /**
     * Posts [body] as JSON to [apiRoute] with an `Idempotency-Key` header and decodes a 2xx reply
     * as a [JsonObject]. Every failure except cancellation is returned as a failed [Result].
     */
    @Suppress("LongMethod")
    private suspend inline fun <reified Body : Any> postTicketInternal(
        apiRoute: String,
        body: Body,
        method: String,
        idempotencyKey: String = IdempotencyKey.fresh(),
    ): Result<JsonObject> {
        // The default idempotencyKey is evaluated on each call that omits it, so each such call
        // gets its own key. A caller can pass a key explicitly to reuse one.
        return try {
            val response: HttpResponse =
                seldaroClient
                    .post(apiRoute) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", idempotencyKey)
                        // Ktor's setBody is an inline function with a reified type parameter,
                        // which is why Body is reified here. The declared type of body is what
                        // selects its serializer.
                        setBody(body)
                    }
            val httpCode = response.status.value
            val raw =
                readCappedResponseBody(
                    response,
                    com.seldaro.commerce.feature.support.network.SupportNetworkTag.TAG,
                    method,
                ).getOrElse { return Result.failure(it) }
            // The status is checked before blankness, so a non-2xx reply with an empty body is
            // still mapped by apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    tag = com.seldaro.commerce.feature.support.network.SupportNetworkTag.TAG,
                    message = "$method: HTTP error ($httpCode)",
                )
                Result.failure(apiErrorForErrorBody(httpCode, raw))
            } else if (raw.isBlank()) {
                SeldaroLogger.e(
                    tag = com.seldaro.commerce.feature.support.network.SupportNetworkTag.TAG,
                    message = "$method: blank response body",
                )
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = httpCode,
                    ),
                )
            } else {
                val mappedResult: Result<JsonObject> =
                    try {
                        // The reified decodeFromString overload picks the JsonObject serializer. A
                        // valid JSON value that is not an object ends in the decode_error branch.
                        val decoded = json.decodeFromString<JsonObject>(raw)
                        SeldaroLogger.d(
                            tag = com.seldaro.commerce.feature.support.network.SupportNetworkTag.TAG,
                            message = "$method: success",
                        )
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(
                            tag = com.seldaro.commerce.feature.support.network.SupportNetworkTag.TAG,
                            message = "$method: 2xx body failed to decode: ${e.message}",
                            throwable = e,
                        )
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                status = httpCode,
                            ),
                        )
                    }
                mappedResult
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(
                apiErrorForResponseException(
                    e,
                    com.seldaro.commerce.feature.support.network.SupportNetworkTag.TAG,
                    method,
                ),
            )
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(
                tag = com.seldaro.commerce.feature.support.network.SupportNetworkTag.TAG,
                message = "$method timed out: ${e.message}",
                throwable = e,
            )
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(
                tag = com.seldaro.commerce.feature.support.network.SupportNetworkTag.TAG,
                message = "$method I/O error: ${e.message}",
                throwable = e,
            )
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(
                tag = com.seldaro.commerce.feature.support.network.SupportNetworkTag.TAG,
                message = "$method failed: ${t.message}",
                throwable = t,
            )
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
     * Resolving is a status change. The request posts status RESOLVED together with the resolution
     * text to tickets/{id}/status; there is no separate resolve route.
     */
    suspend fun resolveTicketAsync(request: ResolveSupportTicketRequest): Result<SupportTicketResponse> =
        postTicketInternal(
            apiRoute = url("${request.id}/status"),
            body =
                WireChangeStatusRequest(
                    status = "RESOLVED",
                    resolution = request.resolution,
                ),
            method = "resolveTicket",
        ).mapTicketEnvelope("resolveTicket")

    /**
     * Closes a support ticket by POSTing an empty status change to `{id}/close`.
     * Every failure is mapped to an [ApiError] inside the returned [Result];
     * only cancellation is rethrown.
     */
    suspend fun closeTicketAsync(request: CloseSupportTicketRequest): Result<SupportTicketResponse> {
        val method = "closeTicket"
        val tag = "SupportNetwork"
        val apiRoute = url("${request.id}/close")
        // The change body uses only its default values, and the action is chosen by the route.
        // Reopening below does the same with tickets/{id}/reopen.
        val body = WireChangeStatusRequest()
        val idempotencyKey = IdempotencyKey.fresh()

        val result: Result<JsonObject> = try {
            val response: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            // The captured status is reused in each ApiError. The when that follows tests error
            // status, then blank body, then decode, in that order.
            val httpCode = response.status.value
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { responseBody ->
                    when {
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                            Result.failure(apiErrorForErrorBody(httpCode, responseBody))
                        }
                        responseBody.isBlank() -> {
                            SeldaroLogger.e(tag, "$method: blank response body")
                            Result.failure(
                                ApiError.Server(
                                    "empty_response",
                                    "Server returned empty response",
                                    httpCode,
                                ),
                            )
                        }
                        else -> try {
                            val decoded = json.decodeFromString<JsonObject>(responseBody)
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
                                ),
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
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

        return result.mapTicketEnvelope("closeTicket")
    }

    suspend fun reopenTicketAsync(request: ReopenSupportTicketRequest): Result<SupportTicketResponse> {
        val tag = "SupportNetwork"
        val method = "reopenTicket"
        val apiRoute = url("${request.id}/reopen")
        // Built with only its default values, like closeTicketAsync, so the reopen route alone
        // tells the server which change is meant.
        val body = WireChangeStatusRequest()
        val idempotencyKey = IdempotencyKey.fresh()
        val envelope: Result<JsonObject> = try {
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val statusCode = response.status.value
            // Bounded read of the body; a failed read is passed on as the result.
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { responseText ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                        Result.failure(apiErrorForErrorBody(statusCode, responseText))
                    } else if (responseText.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server(
                                "empty_response",
                                "Server returned empty response",
                                statusCode,
                            ),
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString<JsonObject>(responseText)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (cancellation: CancellationException) {
                            throw cancellation
                        } catch (decodeError: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${decodeError.message}", decodeError)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${decodeError.message}",
                                    statusCode,
                                ),
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (responseError: ResponseException) {
            Result.failure(apiErrorForResponseException(responseError, tag, method))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${timeout.message}", timeout)
            Result.failure(
                ApiError.Timeout(
                    message = timeout.message ?: "Request timed out",
                    cause = timeout,
                ),
            )
        } catch (ioError: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${ioError.message}", ioError)
            Result.failure(
                ApiError.Network("network_error", ioError.message ?: "Network I/O error", ioError),
            )
        } catch (throwable: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network("network_error", throwable.message ?: "Network request failed", throwable),
            )
        }
        // As with the other status changes, a success envelope without a payload yields a response
        // whose ticket is null, not a failure.
        return envelope.mapTicketEnvelope("reopenTicket")
    }

    /**
     * The comment fields are read from the top level of the reply envelope, not from a payload
     * member. id, ticketId, message and createdAt must each be a non-null JSON primitive, or the
     * call fails with decode_error and status 200. authorName may be absent, and only primitive
     * entries of attachments are kept.
     */
    suspend fun addCommentAsync(
        request: AddTicketCommentRequest,
    ): Result<TicketCommentResponse> {
        // The three values are passed by position, so their order has to match
        // WireCreateCommentRequest's constructor parameters.
        val wire = WireCreateCommentRequest(
            request.body,
            request.isInternal,
            request.attachments,
        )
        val method = "addComment"
        val apiRoute = url("${request.ticketId}/comments/create")
        // A fresh key per call so the server can recognise a retried request.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupportNetwork"
        val envelope: Result<JsonObject> = try {
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(wire)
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
                            ApiError.Server(
                                "empty_response",
                                "Server returned empty response",
                                httpCode,
                            )
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString<JsonObject>(body)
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
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
        // The comment text is read from the "message" field; isInternal is the server's, else the
        // request's.
        return envelope.mapEnvelope("addComment") { obj ->
            TicketCommentResponse(
                id = obj.requireString("id"),
                ticketId = obj.requireString("ticketId"),
                body = obj.requireString("message"),
                createdAt = obj.requireString("createdAt"),
                authorName = obj.optionalString("authorName"),
                isInternal = (obj["isInternal"] as? JsonPrimitive)?.booleanOrNull ?: request.isInternal,
                attachments = obj.mapAttachments(),
            )
        }
    }

  /**
   * Fetched with a GET, so there is no body and no Idempotency-Key. The whole envelope, not just
   * one member, is decoded with TicketCommentListResponse's serializer, and a shape mismatch
   * becomes a failed Result through mapCatching.
   */
  suspend fun retrieveCommentsAsync(
    request: RetrieveTicketCommentsRequest,
  ): Result<TicketCommentListResponse> {
    val method = "retrieveComments"
    val envelope: Result<JsonObject> =
      try {
        val response: HttpResponse = seldaroClient.get(url("${request.ticketId}/comments"))
        val httpCode = response.status.value
        // Logs under the companion's TAG rather than a local tag value; both hold the same string.
        readCappedResponseBody(response, TAG, method).fold(
          onSuccess = { body ->
            if (!response.status.isSuccess()) {
              SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
              Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
              SeldaroLogger.e(TAG, "$method: blank response body")
              Result.failure(
                ApiError.Server("empty_response", "Server returned empty response", httpCode),
              )
            } else {
              try {
                val decoded = json.decodeFromString<JsonObject>(body)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(decoded)
              } catch (e: CancellationException) {
                throw e
              } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                  ApiError.Server(
                    "decode_error",
                    "Response could not be decoded: ${e.message}",
                    httpCode,
                  ),
                )
              }
            }
          },
          onFailure = { Result.failure(it) },
        )
      } catch (e: CancellationException) {
        throw e
      } catch (e: ResponseException) {
        Result.failure(apiErrorForResponseException(e, TAG, method))
      } catch (e: HttpRequestTimeoutException) {
        SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
        Result.failure(
          ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
        )
      } catch (e: IOException) {
        SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
        Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
      } catch (t: Throwable) {
        SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
        Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
      }
    // mapEnvelope rejects an envelope the server marks as unsuccessful before
    // decodeFromJsonElement runs. The decoder therefore only ever sees success envelopes.
    return envelope.mapEnvelope("retrieveComments") { obj ->
      json.decodeFromJsonElement(TicketCommentListResponse.serializer(), obj)
    }
  }

    /** POST a JSON body to [apiRoute] and return the raw response envelope. */
    private suspend inline fun <reified B> postEnvelope(
        method: String,
        apiRoute: String,
        body: B,
    ): Result<JsonObject> {
        // A new key for each call to postEnvelope, made before the request is sent.
        val key = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(body)
            }
            val statusCode = response.status.value
            // A failed read is passed through by onFailure. A successful read is tested for error
            // status first, then for a blank body, then decoded.
            val bodyResult = readCappedResponseBody(response, TAG, method)
            bodyResult.fold(
                onSuccess = { bodyText ->
                    when {
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(TAG, "$method: HTTP error ($statusCode)")
                            Result.failure(apiErrorForErrorBody(statusCode, bodyText))
                        }

                        bodyText.isBlank() -> {
                            SeldaroLogger.e(TAG, "$method: blank response body")
                            Result.failure(
                                ApiError.Server(
                                    code = "empty_response",
                                    message = "Server returned empty response",
                                    status = statusCode,
                                ),
                            )
                        }

                        else -> try {
                            val envelope = json.decodeFromString<JsonObject>(bodyText)
                            SeldaroLogger.d(TAG, "$method: success")
                            Result.success(envelope)
                        } catch (ce: CancellationException) {
                            throw ce
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    status = statusCode,
                                ),
                            )
                        }
                    }
                },
                onFailure = { error -> Result.failure(error) },
            )
        } catch (ce: CancellationException) {
            throw ce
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
    }

    /** Fails on an envelope the server marks as unsuccessful, otherwise applies [transform];
     *  transport failures pass through unchanged. */
    private fun <T> Result<JsonObject>.mapEnvelope(
        method: String,
        transform: (JsonObject) -> T,
    ): Result<T> = mapCatching { envelope ->
        if (SupportWire.isSuccessEnvelope(envelope)) {
            // mapCatching catches whatever transform throws and returns it as a failure rather
            // than letting it propagate. That includes a serialization error from decoding a
            // payload, an IllegalArgumentException from jsonObject on a non-object, and an
            // ApiError from ensureData or requireString.
            transform(envelope)
        } else {
            val status = SupportWire.envelopeStatus(envelope)
            SeldaroLogger.e(TAG, "$method: server reported failure (status=$status)")
            val message = SupportWire.envelopeMessage(envelope)
            // The ApiError is thrown rather than returned, so that mapCatching turns it into the
            // failed Result. Its status is always 200, whatever 2xx code the reply used. Example:
            // an envelope with status X and a blank message yields the message "Server reported
            // failure (status=X)".
            throw ApiError.Server(
                code = "server_reported_error",
                message = message.ifBlank { "Server reported failure (status=$status)" },
                status = 200,
            )
        }
    }

    /**
     * Used by create, update, assign, resolve, close and reopen. The payload, when present and not
     * JSON null, must be an object. It is passed through SupportWire.remapTicketJson before
     * decoding into SupportTicket, and any failure in that becomes a failed Result through
     * mapEnvelope.
     */
    private fun Result<JsonObject>.mapTicketEnvelope(method: String): Result<SupportTicketResponse> =
        mapEnvelope(method) { envelope ->
            // A missing or JSON-null payload yields no ticket.
            val ticket = envelope["payload"]?.takeIf { it !is JsonNull }?.let { payload ->
                json.decodeFromJsonElement<SupportTicket>(SupportWire.remapTicketJson(payload.jsonObject))
            }
            // status and message are copied from the envelope even when ticket is null, so the
            // response still shows what the server said.
            SupportTicketResponse(
                status = SupportWire.envelopeStatus(envelope),
                message = SupportWire.envelopeMessage(envelope),
                ticket = ticket,
            )
        }

    // The callback entry points' bodies: each hands the Async result to onResult, or null on
    // failure.
    private suspend fun createTicketBlock(request: CreateSupportTicketRequest, onResult: (SupportTicketResponse?) -> Unit) =
        onResult(createTicketAsync(request).getOrNull())

    /**
     * getOrNull discards the ApiError, so a callback cannot tell a timeout from a server-reported
     * failure. Callers that need the reason have to call the Async method directly.
     */
    private suspend fun retrieveTicketsBlock(request: RetrieveSupportTicketsRequest, onResult: (SupportTicketListResponse?) -> Unit) =
        onResult(retrieveTicketsAsync(request).getOrNull())

    private suspend fun updateTicketBlock(request: UpdateSupportTicketRequest, onResult: (SupportTicketResponse?) -> Unit) =
        onResult(updateTicketAsync(request).getOrNull())

    private suspend fun assignTicketBlock(request: AssignSupportTicketRequest, onResult: (SupportTicketResponse?) -> Unit) =
        onResult(assignTicketAsync(request).getOrNull())

    private suspend fun resolveTicketBlock(request: ResolveSupportTicketRequest, onResult: (SupportTicketResponse?) -> Unit) =
        onResult(resolveTicketAsync(request).getOrNull())

    private suspend fun closeTicketBlock(request: CloseSupportTicketRequest, onResult: (SupportTicketResponse?) -> Unit) =
        onResult(closeTicketAsync(request).getOrNull())

    private suspend fun reopenTicketBlock(request: ReopenSupportTicketRequest, onResult: (SupportTicketResponse?) -> Unit) =
        onResult(reopenTicketAsync(request).getOrNull())

    private suspend fun addCommentBlock(request: AddTicketCommentRequest, onResult: (TicketCommentResponse?) -> Unit) =
        onResult(addCommentAsync(request).getOrNull())

    private suspend fun retrieveCommentsBlock(request: RetrieveTicketCommentsRequest, onResult: (TicketCommentListResponse?) -> Unit) =
        onResult(retrieveCommentsAsync(request).getOrNull())

    /** The list payload's tickets, each remapped to this SDK's shape; null without a list. */
    private fun JsonObject.parseSupportTicketListResponse(): SupportTicketListResponse? {
        // A payload that is missing or not an array returns null, which ensureData then turns into
        // missing_data. Every element must be an object, because jsonObject throws otherwise and
        // the whole list fails instead of skipping that entry.
        val payload = this["payload"] as? JsonArray ?: return null
        // Each ticket is remapped and decoded in array order. One bad element fails the whole
        // call, since the exception reaches mapEnvelope's mapCatching.
        return SupportTicketListResponse(
            status = SupportWire.envelopeStatus(this),
            message = SupportWire.envelopeMessage(this),
            tickets = payload.map { json.decodeFromJsonElement<SupportTicket>(SupportWire.remapTicketJson(it.jsonObject)) },
        )
    }

    /** A success envelope without the data the call answers is a server error. */
    private fun <T : Any> ensureData(data: T?, method: String): T =
        data ?: throw ApiError.Server("missing_data", "$method: response has no data", 200)

    /**
     * contentOrNull is null for JSON null, so an explicit null fails the same way as a missing
     * key. A number or boolean passes as its text; for example, 17 becomes the string 17.
     */
    private fun JsonObject.requireString(key: String): String =
        (this[key] as? JsonPrimitive)?.contentOrNull
            ?: throw ApiError.Server("decode_error", "Response has no $key", 200)

    /**
     * Returns null for an absent key, for JSON null and for a non-primitive value such as an
     * object.
     */
    private fun JsonObject.optionalString(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Absent or non-array attachments give an empty list. Objects, arrays and JSON nulls inside
     * the array are dropped, so a list holding a, null and an empty object yields just a.
     */
    private fun JsonObject.mapAttachments(): List<String> =
        (this["attachments"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

    /**
     * Each route is prefixed with tickets/ by ticketsPath before SeldaroConfig combines it with
     * /api/support/. For create, the pair passed is /api/support/ and tickets/create.
     */
    private fun url(path: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/support/", ticketsPath(path))

    public companion object {
        // This is what the unqualified TAG references in the class body resolve to, including the
        // scope's exception handler and the logs in retrieveCommentsAsync and postEnvelope.
        private const val TAG = "SupportNetwork"

        // Resolves the instance from Koin, so a SupportNetwork binding must be registered before
        // the first call; Koin throws when no definition is found. Whether repeated calls return
        // the same object depends on how that binding is declared.
        public fun shared(): SupportNetwork = KoinPlatform.getKoin().get()

        // Plain string prefixing with no checks. For reopen with id 7, the path 7/reopen becomes
        // tickets/7/reopen.
        internal fun ticketsPath(path: String): String = "tickets/$path"
    }
}
