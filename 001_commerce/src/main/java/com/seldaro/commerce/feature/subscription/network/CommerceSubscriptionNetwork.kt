/*
 * Two families of methods post JSON requests for subscription plans, subscriptions and invoices,
 * and turn each reply into a typed value. The callback methods read the whole body as text and
 * check blankness before the status. They decode with a nullable serializer and report every
 * failure as one null. The Async methods read a capped body and check the status before blankness.
 * They decode with a non-null serializer and return a Result that carries an ApiError. Each public
 * method builds its URL from SeldaroConfig with a route and an action string, and creates its own
 * idempotency key. The only shared members are the Json instance, the logger alias and constants,
 * so calls need no order and keep no state between them.
 */
package com.seldaro.commerce.feature.subscription.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.subscription.network.CancelSubscriptionRequest
import com.seldaro.core.feature.subscription.network.CreatePlanRequest
import com.seldaro.core.feature.subscription.network.CreateSubscriptionRequest
import com.seldaro.core.feature.subscription.network.InvoiceResponse
import com.seldaro.core.feature.subscription.network.PauseSubscriptionRequest
import com.seldaro.core.feature.subscription.network.PlanResponse
import com.seldaro.core.feature.subscription.network.ResumeSubscriptionRequest
import com.seldaro.core.feature.subscription.network.RetrieveInvoicesRequest
import com.seldaro.core.feature.subscription.network.RetrievePlansRequest
import com.seldaro.core.feature.subscription.network.RetrieveSubscriptionsRequest
import com.seldaro.core.feature.subscription.network.SubscriptionResponse
import com.seldaro.core.feature.subscription.network.UpdatePlanRequest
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
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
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
 * Network access for commerce subscriptions: Ktor implementation of [ICommerceSubscriptionNetwork]
 * over the `/api/subscription-plan/`, `/api/subscription/` and `/api/subscription-invoice/`
 * endpoints.
 *
 * The `*Async` calls generate a per-call [IdempotencyKey], POST JSON, read the body
 * through [readCappedResponseBody], route non-2xx through [apiErrorForErrorBody]
 * and transport-level [ResponseException] through [apiErrorForResponseException],
 * and decode the success body with its `kotlinx.serialization` model (inside a
 * try/catch so a 2xx with an unexpected body surfaces as `ApiError.Server`
 * rather than a crash). Every outcome comes back as a Result whose failure is an ApiError. Only
 * cancellation is thrown to the caller.
 */
@StabilityInferred(parameters = 0)
class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    /**
     * A single Json configuration from AppJson decodes every response body in this class. Whatever
     * leniency or strictness AppJson sets applies to every endpoint here alike.
     */
    private val json: Json = AppJson.json

    /**
     * An alias for the logger object. Only resumeSubscriptionAsync calls through it; the other
     * methods call SeldaroLogger directly, with the same effect.
     */
    private val log = SeldaroLogger

    // Plan creation: posts the request to the subscription plan endpoint, reads the response body and
    // passes the decoded plan, or null on failure, to the callback.

    override suspend fun createPlan(request: CreatePlanRequest, onResult: (PlanResponse?) -> Unit) {
        // The route and the action string together pick the endpoint. The
        // "/api/subscription-plan/" route serves create, retrieve and update, and only the action
        // passed here tells them apart. This lookup sits outside the try, so anything it throws
        // reaches the caller instead of becoming onResult(null).
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-plan/", "CREATE")
        // Becomes true only after a successful decode, right before the callback gets the value.
        // The catch block reads it to tell a failed request from an exception thrown by the
        // callback itself.
        var delivered = false
        try {
            val response: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            // bodyAsText reads the entire body into a String with no size cap, unlike the Async
            // methods, which go through readCappedResponseBody.
            val payload = response.bodyAsText()
            // Blankness is checked before the status. An error status with an empty body, for
            // example 500 with "", is reported as a missing payload, and its status code is never
            // logged.
            if (payload.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "createPlan: null response or payload")
                onResult(null)
                return
            }
            // This debug line only means that a non-blank body arrived. The status is checked on
            // the next line.
            SeldaroLogger.d("CommerceSubscriptionNetwork", "createPlan: success")
            // A non-2xx reply is not decoded. For example, a 404 with a JSON error body gives
            // onResult(null), and only the number 404 reaches the log; the error body is dropped.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "createPlan: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable type argument lets a body that is literally null decode to a null
            // PlanResponse instead of throwing. The callback then gets null, just as on failure,
            // but delivered is already true.
            val decoded = json.decodeFromString<PlanResponse?>(payload)
            delivered = true
            onResult(decoded)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            // After delivery, an exception can only come from the callback, so it is rethrown
            // rather than answered with a second onResult(null). Before delivery, any exception
            // from the POST, the body read or the decode is logged and becomes null.
            if (delivered) throw cause
            SeldaroLogger.e("CommerceSubscriptionNetwork", "createPlan failed: ${cause.message}", cause)
            onResult(null)
        }
    }

    // Retrieves the subscription plans and passes the decoded result, or null on failure, to onResult.
    override suspend fun retrievePlans(
        request: RetrievePlansRequest,
        onResult: (PlanResponse?) -> Unit
    ) {
        // ROUTE_PLANS holds the same route string that the other plan methods spell out inline.
        // This call reaches the same plan endpoint family with the "RETRIEVE" action.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            ROUTE_PLANS, "RETRIEVE"
        )
        var delivered = false
        try {
            // Although it only retrieves, the call is still a POST with the request as a JSON body
            // and its own idempotency key, the same as the mutating calls.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "retrievePlans: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "retrievePlans: success")
            // As in createPlan, the status is checked only for a non-blank body. A 503 with a
            // non-blank body gives null and logs the code, while a 503 with an empty body logs
            // only the blank-payload line.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrievePlans: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = json.decodeFromString<PlanResponse?>(payload)
            delivered = true
            onResult(decoded)
            // These explicit returns at the end of the try and catch blocks do not change the
            // flow; the function ends on either path anyway.
            return
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            if (delivered) throw t
            SeldaroLogger.e(TAG, "retrievePlans failed: ${t.message}", t)
            onResult(null)
            return
        }
    }

    /**
     * Sends a plan update over HTTP and hands the decoded response to a callback.
     *
     * Calls onResult exactly once, with null for a blank body, a non-2xx status or any failure. On
     * cancellation it rethrows without calling it.
     */
    override suspend fun updatePlan(
        request: UpdatePlanRequest,
        onResult: (PlanResponse?) -> Unit
    ) {
        // The same plan route as create and retrieve, with the "UPDATE" action choosing the
        // endpoint.
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/subscription-plan/", "UPDATE")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()
            if (payload.isBlank()) {
                SeldaroLogger.e(
                    "CommerceSubscriptionNetwork",
                    "updatePlan: null response or payload"
                )
                onResult(null)
                return
            }
            SeldaroLogger.d("CommerceSubscriptionNetwork", "updatePlan: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "updatePlan: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // PlanResponse.serializer().nullable is the explicit form of
            // decodeFromString<PlanResponse?>. A body of null decodes to null here too, and that
            // null is passed on as a delivered result.
            val body: PlanResponse? = json.decodeFromString(
                PlanResponse.serializer().nullable,
                payload
            )
            delivered = true
            onResult(body)
        } catch (ce: CancellationException) {
            throw ce // allow coroutine cancellation to propagate
        } catch (t: Throwable) {
            // Only an exception thrown after delivered is set, which can only come from the
            // callback, escapes this method. This is what keeps the callback at a single call on
            // the success path.
            if (delivered) throw t
            SeldaroLogger.e(
                "CommerceSubscriptionNetwork",
                "updatePlan failed: ${t.message}",
                t
            )
            onResult(null)
        }
    }

    override suspend fun createSubscription(
        request: CreateSubscriptionRequest,
        onResult: (SubscriptionResponse?) -> Unit
    ) {
        // The "/api/subscription/" route with the "CREATE" action. Cancel, pause, resume and
        // retrieve use the same route with their own action strings.
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "CREATE")
        var delivered = false
        try {
            // Each call sends a freshly generated Idempotency-Key header.
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            // This method uses if/else branches instead of early returns. The order is the same as
            // in the plan methods: blank body first, then status, then decode.
            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "createSubscription: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d("CommerceSubscriptionNetwork", "createSubscription: success")
                if (response.status.isSuccess()) {
                    // A body of null decodes to a null SubscriptionResponse and is delivered as
                    // null. JSON that does not match the model throws before delivered is set and
                    // also ends as onResult(null), through the catch below.
                    val decoded = json.decodeFromString<SubscriptionResponse?>(text)
                    delivered = true
                    onResult(decoded)
                } else {
                    SeldaroLogger.e("CommerceSubscriptionNetwork", "createSubscription: HTTP ${response.status.value}")
                    onResult(null)
                }
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            if (delivered) throw t
            SeldaroLogger.e("CommerceSubscriptionNetwork", "createSubscription failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Retrieves subscriptions over the network and reports the outcome
     * through [onResult]; any failure is reported as `null`.
     */
    override suspend fun retrieveSubscriptions(
        request: RetrieveSubscriptionsRequest,
        onResult: (SubscriptionResponse?) -> Unit
    ) {
        // The "RETRIEVE" action on the subscription route. Like the plan retrieval, it is sent as
        // a POST with a JSON body.
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "RETRIEVE")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "retrieveSubscriptions: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("CommerceSubscriptionNetwork", "retrieveSubscriptions: success")
            // The status is checked only after the body is known to be non-blank. A non-2xx with
            // content gives null and logs the numeric status.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "retrieveSubscriptions: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = json.decodeFromString<SubscriptionResponse?>(body)
            delivered = true
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (delivered) throw e
            SeldaroLogger.e("CommerceSubscriptionNetwork", "retrieveSubscriptions failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun cancelSubscription(
        request: CancelSubscriptionRequest,
        onResult: (SubscriptionResponse?) -> Unit,
    ) {
        // The "CANCEL" action on the subscription route. The flow matches the other callback
        // methods: the POST, the full body read, the blank check, the status check, then the
        // nullable decode.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "CANCEL")
        var delivered = false
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }

            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "cancelSubscription: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "cancelSubscription: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "cancelSubscription: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The named arguments pick the explicit nullable serializer. The result is the same as
            // decodeFromString<SubscriptionResponse?>: a null body gives null.
            val result = json.decodeFromString(
                deserializer = SubscriptionResponse.serializer().nullable,
                string = body,
            )
            delivered = true
            onResult(result)
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            if (delivered) throw t
            SeldaroLogger.e(TAG, "cancelSubscription failed: ${t.message}", t)
            onResult(null)
        }
    }

    override suspend fun pauseSubscription(request: PauseSubscriptionRequest, onResult: (SubscriptionResponse?) -> Unit) {
        // The "PAUSE" action on the subscription route. The route string is passed inline, like
        // most methods here.
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "PAUSE")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            // This method gets its client through getSeldaroClient(), while the others read
            // seldaroClient. The request it builds has the same content type, header and body.
            val response = getSeldaroClient().post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()

            if (bodyText.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "pauseSubscription: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("CommerceSubscriptionNetwork", "pauseSubscription: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "pauseSubscription: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            val decoded = json.decodeFromString<SubscriptionResponse?>(bodyText)
            delivered = true
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            if (delivered) throw t
            SeldaroLogger.e("CommerceSubscriptionNetwork", "pauseSubscription failed: ${t.message}", t)
            onResult(null)
        }
    }

    override suspend fun resumeSubscription(
        request: ResumeSubscriptionRequest,
        onResult: (SubscriptionResponse?) -> Unit
    ) {
        // The "RESUME" action on the subscription route. This flow is written as a when over the
        // body's blankness.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "RESUME")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            // The blank branch only calls the callback and falls through to the end of the method.
            // The other branch checks the status and then decodes.
            when {
                bodyText.isBlank() -> {
                    SeldaroLogger.e(TAG, "resumeSubscription: null response or payload")
                    onResult(null)
                }
                else -> {
                    SeldaroLogger.d(TAG, "resumeSubscription: success")
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "resumeSubscription: HTTP ${response.status.value}")
                        onResult(null)
                        // This return leaves the whole method from inside the when branch and
                        // skips the decode. It has the same effect as the early returns in the
                        // sibling methods.
                        return
                    }
                    val decoded = json.decodeFromString(
                        SubscriptionResponse.serializer().nullable,
                        bodyText
                    )
                    // Set only after the decode succeeds. A callback that throws after this point
                    // has its exception rethrown by the catch below instead of being given null.
                    delivered = true
                    onResult(decoded)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (delivered) throw e
            SeldaroLogger.e(TAG, "resumeSubscription failed: ${e.message}", e)
            onResult(null)
        }
    }

    // Invoice retrieval: posts the request, reads the body and passes the decoded
    // invoice response to the callback, or null when the call fails.
    override suspend fun retrieveInvoices(
        request: RetrieveInvoicesRequest,
        onResult: (InvoiceResponse?) -> Unit,
    ) {
        // The route and action are held in locals only for this one lookup.
        // "/api/subscription-invoice/" is the invoice route, which no other callback method uses.
        val route = "/api/subscription-invoice/"
        val action = "RETRIEVE"
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(route, action)
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse =
                seldaroClient.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val text = response.bodyAsText()
            // Checked before the status, as in every callback method. An empty error response is
            // therefore logged as a missing payload rather than as an HTTP error.
            if (text.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "retrieveInvoices: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("CommerceSubscriptionNetwork", "retrieveInvoices: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    "CommerceSubscriptionNetwork",
                    "retrieveInvoices: HTTP ${response.status.value}",
                )
                onResult(null); return
            }

            // The nullable InvoiceResponse serializer lets a body of null reach the callback as
            // null, with delivered set.
            val decoded = json.decodeFromString(
                InvoiceResponse.serializer().nullable,
                text,
            )
            delivered = true
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (delivered) throw e
            SeldaroLogger.e(
                "CommerceSubscriptionNetwork",
                "retrieveInvoices failed: ${e.message}",
                e,
            )
            onResult(null)
        }
    }

    /** Create a new subscription plan (idempotent). */
    suspend fun createPlanAsync(request: CreatePlanRequest): Result<PlanResponse> {
        // The key is made before the try, once per call. Two separate calls with the same request
        // therefore carry different Idempotency-Key values.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val httpClient = seldaroClient
            // This is the same plan route and CREATE action as the callback createPlan, so both
            // reach one endpoint. Only the reading of the reply and the reporting of the result
            // differ.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-plan/", "CREATE")
            val response = httpClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // A failed body read is returned as is, without further mapping
            val raw = response.readCappedResponseBody(TAG, "createPlan").getOrElse { return Result.failure(it) }
            val httpStatus = response.status.value
            // The status is checked before blankness. A 409 with an empty body becomes
            // apiErrorForErrorBody(409, ""), not the empty_response failure below, so only a 2xx
            // can reach the blank check.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "createPlan: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, raw))
            }
            // A 2xx whose body is empty or whitespace, for example 204 with "", lands here as
            // ApiError.Server with code empty_response and that same status.
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "createPlan: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = httpStatus,
                    )
                )
            }
            try {
                // The serializer is non-null. A body of null, or JSON missing a field that has no
                // default, throws and is mapped to decode_error, never to a null success.
                val decoded = json.decodeFromString(PlanResponse.serializer(), raw)
                SeldaroLogger.d(TAG, "createPlan: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "createPlan: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = httpStatus,
                    )
                )
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: ResponseException) {
            // If the client raises ResponseException for an error status, it is mapped here by
            // apiErrorForResponseException. A non-2xx that comes back as a normal response takes
            // the status branch above instead.
            Result.failure(apiErrorForResponseException(t, TAG, "createPlan"))
        } catch (t: HttpRequestTimeoutException) {
            // This branch comes before the IOException branch, so a request timeout becomes
            // ApiError.Timeout with its own message rather than a generic network error.
            SeldaroLogger.e(TAG, "createPlan timed out: ${t.message}", t)
            Result.failure(
                ApiError.Timeout(
                    message = t.message ?: "Request timed out",
                    cause = t,
                )
            )
        } catch (t: IOException) {
            // Other transport I/O failures, such as a dropped connection, become ApiError.Network
            // with code network_error. When the exception has no message, the fixed text is used.
            SeldaroLogger.e(TAG, "createPlan I/O error: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network I/O error",
                    cause = t,
                )
            )
        } catch (t: Throwable) {
            // Anything else thrown in the try becomes ApiError.Network as well. The caller gets a
            // failure Result instead of an exception, and cancellation is the only case that
            // escapes.
            SeldaroLogger.e(TAG, "createPlan failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                )
            )
        }
    }

    /**
     * Fetches subscription plans over HTTP and maps the response, or any failure, to a Result.
     */
    override suspend fun retrievePlansAsync(request: RetrievePlansRequest): Result<PlanResponse> {
        // One key per logical call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        // Local copies of the log tag and the operation name. They produce the same log text as
        // the TAG constant and the literal names used by the sibling methods.
        val tag = "CommerceSubscriptionNetwork"
        val operation = "retrievePlans"

        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-plan/", "RETRIEVE")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The status code is read before the body. It is used in the error and empty-body
            // failures, and reading it first does not change the response.
            val httpCode = response.status.value
            // Called here as a plain function that takes the response, not as an extension. A
            // failure from the capped read is returned unchanged and bypasses the status mapping.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            when {
                // Non-2xx: the error body is mapped to an ApiError.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($httpCode)")
                    Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                // The when branches are tested top to bottom: a non-2xx first, then a blank body,
                // then the decode. This is the same decision order as the if chains in the other
                // Async methods.
                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            status = httpCode
                        )
                    )
                }
                else -> {
                    try {
                        // Decoding with the non-null PlanResponse type means a body of null fails
                        // here and becomes decode_error with the 2xx status.
                        val result = json.decodeFromString<PlanResponse>(body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(result)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                status = httpCode
                            )
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            // One Throwable catch with a type when replaces the separate catch clauses of the
            // sibling methods. Cancellation is rethrown first, and the type checks then run in the
            // same order (ResponseException, timeout, I/O, anything else), so the mapping is the
            // same.
            if (e is CancellationException) throw e
            Result.failure(
                when (e) {
                    is ResponseException -> apiErrorForResponseException(e, tag, operation)

                    is HttpRequestTimeoutException -> {
                        SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
                        ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
                    }

                    is IOException -> {
                        SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
                        ApiError.Network(
                            code = "network_error",
                            message = e.message ?: "Network I/O error",
                            cause = e
                        )
                    }

                    else -> {
                        SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
                        ApiError.Network(
                            code = "network_error",
                            message = e.message ?: "Network request failed",
                            cause = e
                        )
                    }
                }
            )
        }
    }

    /**
     * Updates the subscription plan.
     *
     * POST `/api/subscription-plan/`
     *
     * A fresh `Idempotency-Key` header is generated per call.
     */
    override suspend fun updatePlanAsync(
        request: UpdatePlanRequest
    ): Result<PlanResponse> {
        // One key per updatePlanAsync call, created before the try and reused only within this
        // request.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CommerceSubscriptionNetwork"
        val methodName = "updatePlan"
        return try {
            val client = seldaroClient
            val fullUrl = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/subscription-plan/",
                "UPDATE"
            )
            val response: HttpResponse = client.post(fullUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The status value is kept for every failure built below, so the empty_response,
            // decode_error and error-body results all report the same code.
            val statusCode = response.status.value
            // A failed body read is returned as is
            val body = response.readCappedResponseBody(tag, methodName)
                .getOrElse { return Result.failure(it) }

            // Written inside-out: the success branch holds the blank check and the decode, and the
            // final else handles a non-2xx. The order of decisions is still status first, then
            // blankness, then decode.
            if (response.status.isSuccess()) {
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$methodName: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            status = statusCode
                        )
                    )
                } else {
                    try {
                        val decoded = json.decodeFromString<PlanResponse>(body)
                        SeldaroLogger.d(tag, "$methodName: success")
                        Result.success(decoded)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        SeldaroLogger.e(
                            tag,
                            "$methodName: 2xx body failed to decode: ${error.message}",
                            error
                        )
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${error.message}",
                                status = statusCode
                            )
                        )
                    }
                }
            } else {
                // A non-2xx body, blank or not, goes to apiErrorForErrorBody together with its
                // status code. That function decides how the error body maps to an ApiError.
                SeldaroLogger.e(tag, "$methodName: HTTP error ($statusCode)")
                Result.failure(apiErrorForErrorBody(statusCode, body))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, methodName))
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
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$methodName failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }

    /**
     * The same flow as createPlanAsync, against the CREATE action of the subscription route,
     * decoding into a SubscriptionResponse.
     */
    override suspend fun createSubscriptionAsync(request: CreateSubscriptionRequest): Result<SubscriptionResponse> {
        val op = "createSubscription"
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "CREATE")
            // JSON body; the idempotency key lets the server drop repeated submissions.
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            // The capped body read is done before the status check. A failure to read, for example
            // a body over the cap, returns as is even when the status was an error.
            val raw = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, raw))
            }
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = code)
                )
            }
            // The decode has its own try so that a 2xx with an unexpected shape becomes
            // decode_error carrying that 2xx code, and not a network_error from the outer catch.
            try {
                val result = json.decodeFromString(SubscriptionResponse.serializer(), raw)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = code)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // An error status raised by the client as an exception.
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            // The named arguments are written in a different order than elsewhere. The resulting
            // ApiError.Timeout is the same.
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    override suspend fun retrieveSubscriptionsAsync(
        request: RetrieveSubscriptionsRequest,
    ): Result<SubscriptionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "CommerceSubscriptionNetwork"
        val method = "retrieveSubscriptions"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/subscription/",
                "RETRIEVE",
            )
            // preparePost builds a request statement and execute() runs it. The response then
            // passes through the same cap, status, blank and decode steps as the other Async
            // methods.
            val httpResponse: HttpResponse = seldaroClient.preparePost(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val httpCode = httpResponse.status.value
            val body = readCappedResponseBody(httpResponse, logTag, method).getOrElse {
                return Result.failure(it)
            }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode),
                )
            }
            try {
                val parsed = json.decodeFromString(SubscriptionResponse.serializer(), body)
                SeldaroLogger.d(logTag, "$method: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$method I/O error: ${e.message}", e)
            // ApiError.Network is called positionally here as code, message, cause, the same
            // values the other methods pass by name.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(logTag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    override suspend fun cancelSubscriptionAsync(
        request: CancelSubscriptionRequest
    ): Result<SubscriptionResponse> {
        // A fresh key per call, sent as the Idempotency-Key header of the POST.
        val idempotencyKey = IdempotencyKey.fresh()
        // These locals shadow the companion TAG with the same string, so log lines read the same
        // as in the other methods.
        val TAG = "CommerceSubscriptionNetwork"
        val METHOD = "cancelSubscription"
        return try {
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "CANCEL")
            val resp = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = resp.status.value
            // The extension form of the capped read. As elsewhere, its failure is returned without
            // any further mapping.
            val raw = resp.readCappedResponseBody(TAG, METHOD).getOrElse { return Result.failure(it) }
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$METHOD: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, raw))
            }
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "$METHOD: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode)
                )
            }
            // A malformed 2xx body yields a structured failure (not a crash).
            try {
                // Decoding with the non-null model: for example, a 200 whose body is null or an
                // empty JSON array throws here and becomes decode_error with status 200.
                val decoded = json.decodeFromString<SubscriptionResponse>(raw)
                SeldaroLogger.d(TAG, "$METHOD: success")
                Result.success(decoded)
            } catch (descErr: CancellationException) {
                throw descErr
            } catch (descErr: Exception) {
                SeldaroLogger.e(TAG, "$METHOD: 2xx body failed to decode: ${descErr.message}", descErr)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${descErr.message}",
                        status = httpCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // apiErrorForResponseException receives the local tag and method name, which it can
            // use to label its log output.
            Result.failure(apiErrorForResponseException(e, TAG, METHOD))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$METHOD timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$METHOD I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$METHOD failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Pause an existing subscription.
     *
     * Sends a POST to the subscription `PAUSE` endpoint with body [PauseSubscriptionRequest]
     * and an `Idempotency-Key` header. Returns `Result.success` with the updated
     * [SubscriptionResponse] or `Result.failure` with an [ApiError].
     */
    override suspend fun pauseSubscriptionAsync(request: PauseSubscriptionRequest): Result<SubscriptionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CommerceSubscriptionNetwork"
        val methodName = "pauseSubscription"
        return try {
            val client = seldaroClient
            val httpResponse =
                client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "PAUSE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val code = httpResponse.status.value
            // Checking isFailure and exceptionOrNull() does the same as getOrElse { return
            // Result.failure(it) } in the sibling methods: a failed body read is passed through
            // unmapped. The !! cannot fail, because isFailure guarantees an exception.
            val bodyResult = httpResponse.readCappedResponseBody(tag, methodName)
            if (bodyResult.isFailure) {
                return Result.failure(bodyResult.exceptionOrNull()!!)
            }
            // getOrThrow cannot throw here, because the failure case already returned above.
            val responseBody = bodyResult.getOrThrow()
            // Status before blankness again: a 400 with an empty body is handed to
            // apiErrorForErrorBody, and only a 2xx can reach the empty_response check.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$methodName: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, responseBody))
            }
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$methodName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = code,
                    ),
                )
            }
            try {
                val parsed = json.decodeFromString(SubscriptionResponse.serializer(), responseBody)
                SeldaroLogger.d(tag, "$methodName: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$methodName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = code,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The caller gets the ApiError produced by apiErrorForResponseException unchanged,
            // wrapped in a failure Result.
            Result.failure(apiErrorForResponseException(e, tag, methodName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$methodName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$methodName I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$methodName failed: ${t.message}", t)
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
   * The same flow as the other subscription Async methods, against the RESUME action. It logs
   * through the log alias instead of calling SeldaroLogger directly.
   */
  override suspend fun resumeSubscriptionAsync(request: ResumeSubscriptionRequest): Result<SubscriptionResponse> {
    // A fresh idempotency key for this request.
    val key: String = IdempotencyKey.fresh()
    val tag = "CommerceSubscriptionNetwork"
    val method = "resumeSubscription"
    // A local reference to the same Json instance. Decoding behaves exactly as with the field.
    val json = this.json
    return try {
      val httpResponse = seldaroClient.post(
        SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "RESUME")
      ) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", key)
        setBody(request)
      }
      val status = httpResponse.status.value
      // The capped read; its failure is returned as is, before the status is looked at.
      val responseBody = httpResponse.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
      if (!httpResponse.status.isSuccess()) {
        log.e(tag, "$method: HTTP error (${status})")
        return Result.failure(apiErrorForErrorBody(status, responseBody))
      }
      if (responseBody.isBlank()) {
        log.e(tag, "$method: blank response body")
        return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = status))
      }
      // A 2xx whose body does not decode is reported as a failure, not as success.
      return try {
        val decoded = json.decodeFromString<SubscriptionResponse>(responseBody)
        log.d(tag, "$method: success")
        Result.success(decoded)
      } catch (e: CancellationException) { throw e } catch (e: Exception) {
        log.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
        Result.failure(ApiError.Server(
          code = "decode_error",
          message = "Response could not be decoded: ${e.message}",
          status = status,
        ))
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: ResponseException) {
      // An exception-raised error status is mapped here, the same as in every other Async method.
      Result.failure(apiErrorForResponseException(e, tag, method))
    } catch (e: HttpRequestTimeoutException) {
      log.e(tag, "$method timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      log.e(tag, "$method I/O error: ${e.message}", e)
      Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
    } catch (t: Throwable) {
      log.e(tag, "$method failed: ${t.message}", t)
      Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
    }
  }

    /**
     * This method delegates to postAsync. The type arguments are inferred: T is
     * RetrieveInvoicesRequest from the request, and R is InvoiceResponse from the declared return
     * type.
     */
    override suspend fun retrieveInvoicesAsync(request: RetrieveInvoicesRequest): Result<InvoiceResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        // The idempotency key goes in as the only entry of the header map, so the helper sends
        // exactly one extra header.
        return postAsync(
            path         = "/api/subscription-invoice/",
            suffix       = "RETRIEVE",
            body         = request,
            endpointName = "retrieveInvoices",
            headers      = mapOf("Idempotency-Key" to idempotencyKey)
        )
    }

    // ── Private — shared POST + response decode ───────────────────────────

    private suspend inline fun <reified T : Any, reified R : Any> postAsync(
        path: String,
        suffix: String,
        body: T,
        endpointName: String,
        headers: Map<String, String> = emptyMap()
    ): Result<R> {

        // The generic form of the Async flow. Both type parameters are reified: setBody needs T's
        // runtime type to serialize the body, and decodeFromString needs R's to pick the
        // serializer. Because the function is inline, the return inside getOrElse leaves postAsync
        // itself.
        return try {
            // The config lookup is inside the try here, unlike in most public methods, so anything
            // it throws is mapped to ApiError.Network instead of propagating.
            val url = SeldaroConfig.shared().getRestApiEndPointFor(path, suffix)

            val httpResponse: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                // Each map entry becomes one request header. With the default empty map, no header
                // beyond the content type is added.
                headers.forEach { (name, value) -> header(name, value) }
                setBody(body)
            }
            val statusCode = httpResponse.status.value
            val responseBody = httpResponse
                .readCappedResponseBody(TAG, endpointName)
                .getOrElse { return Result.failure(it) }

            // The status is checked before blankness. For example, a 404 with an empty body gives
            // apiErrorForErrorBody(404, ""), not empty_response.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$endpointName: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, responseBody))
            }

            if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "$endpointName: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }

            try {
                // R is reified, so this picks R's serializer. For InvoiceResponse, a body of null
                // or one with a mismatched shape throws and becomes decode_error.
                val result = json.decodeFromString<R>(responseBody)
                SeldaroLogger.d(TAG, "$endpointName: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$endpointName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }

        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The catch order matches the public methods: cancellation rethrown, then
            // ResponseException, timeout, I/O and anything else, each mapped to its ApiError.
            Result.failure(apiErrorForResponseException(e, TAG, endpointName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$endpointName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$endpointName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$endpointName failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Holds the log tag, the plan route and the accessor for the shared instance. None of them is
     * tied to a particular instance.
     */
    companion object {
        /**
         * The tag used by the methods that refer to TAG. The others pass a literal or a local with
         * the same text, so all log lines share one tag.
         */
        private const val TAG = "CommerceSubscriptionNetwork"

        /**
         * Used only by retrievePlans. The other plan methods write the same route string inline.
         */
        private const val ROUTE_PLANS = "/api/subscription-plan/"

        /**
         * Resolves the instance from the global Koin container. Koin must be started and a
         * definition for this class registered before the first call, or the lookup fails.
         */
        fun shared(): CommerceSubscriptionNetwork = KoinPlatform.getKoin().get()
    }
}
