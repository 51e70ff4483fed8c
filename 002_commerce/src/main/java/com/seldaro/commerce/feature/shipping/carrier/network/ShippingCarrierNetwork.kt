/*
 * Sends shipping carrier, label and tracking requests to the REST API as JSON POSTs and turns each
 * reply into a typed result. The callback methods launch a coroutine on the class's own scope and
 * later hand onResult either a decoded object or null. The suspend methods with an Async suffix
 * return a Result, whose failure carries an ApiError chosen by what went wrong. Both kinds build
 * the endpoint from one base path plus an action name, send a freshly made Idempotency-Key header
 * on each call, and decode with the app-wide Json instance. Callers get an instance from the Koin
 * root scope through shared() or build a new one with shippingCarrierNetwork().
 */
package com.seldaro.commerce.feature.shipping.carrier.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.shipping.carrier.network.AddTrackingEventRequest
import com.seldaro.core.feature.shipping.carrier.network.CarrierListResponse
import com.seldaro.core.feature.shipping.carrier.network.CarrierResponse
import com.seldaro.core.feature.shipping.carrier.network.CreateCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.CreateLabelRequest
import com.seldaro.core.feature.shipping.carrier.network.CreateTrackingRequest
import com.seldaro.core.feature.shipping.carrier.network.DeleteCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.LabelListResponse
import com.seldaro.core.feature.shipping.carrier.network.LabelResponse
import com.seldaro.core.feature.shipping.carrier.network.RetrieveCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.RetrieveLabelRequest
import com.seldaro.core.feature.shipping.carrier.network.RetrieveTrackingRequest
import com.seldaro.core.feature.shipping.carrier.network.ShipmentTrackingResponse
import com.seldaro.core.feature.shipping.carrier.network.UpdateCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.VoidLabelRequest
import com.seldaro.core.handler.SeldaroScope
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Any use of a declaration marked with this annotation is a compile error, not a warning, unless
 * the caller opts in with OptIn or carries this marker itself.
 */
@RequiresOptIn(
    level = RequiresOptIn.Level.ERROR,
    message = "TODO(backend): experimental API — contract not yet confirmed. See the flagged TODO(backend) on the symbol.",
)
/**
 * BINARY retention keeps the marker in the compiled output, so code in other modules is still
 * checked, while runtime reflection cannot see it.
 */
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalShippingCarrierApi

/**
 * Implements IShippingCarrierNetwork over HTTP. Its only state is the decoder and a coroutine
 * scope, both made once per instance and shared by every call on that instance.
 */
@StabilityInferred(parameters = 0)
class ShippingCarrierNetwork : IShippingCarrierNetwork {

    /** Shared app JSON used to decode response bodies. */
    private val json: Json = AppJson.json

    /**
     * SupervisorJob stops one failed launch from cancelling the scope or other calls in flight.
     * Dispatchers.Default means every onResult callback runs on a background thread. The logging
     * handler receives exceptions that the callback methods rethrow after delivering.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * Builds the endpoint from the carrier base path and an action name such as "CREATE_CARRIER".
     * The config singleton decides the host and the final form of the address.
     */
    private fun url(action: String) =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/shipping/carrier/", action)

    /**
     * Returns at once. Later, onResult gets the decoded carrier, or null for a non-2xx status, a
     * blank body, a body of JSON null, or any request or decode failure.
     */
    override fun createCarrier(
        request: CreateCarrierRequest,
        onResult: (CarrierResponse?) -> Unit
    ) {
        scope.launch {
            // Records whether onResult already received a real result, so the catch block can tell
            // a failing callback apart from a failing request.
            var delivered = false
            try {
                // The key is made inside the coroutine, so calling createCarrier again with the
                // same request sends a different key.
                val idem = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("CREATE_CARRIER")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idem)
                    setBody(request)
                }
                // The body is read as text before the status is checked. It is consumed for error
                // replies too, but only the status code is logged for them.
                val body = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "createCarrier: HTTP ${response.status.value}")
                    onResult(null); return@launch
                }
                if (body.isBlank()) { onResult(null); return@launch }
                // The nullable serializer turns a literal null body into a null result instead of
                // throwing. Malformed JSON still throws and ends in onResult(null) through the
                // catch.
                val decoded = json.decodeFromString(CarrierResponse.serializer().nullable, body)
                // Set just before the callback. If onResult itself throws, the catch rethrows to
                // the scope's handler instead of calling onResult a second time with null.
                delivered = true
                onResult(decoded)
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine ends as cancelled; onResult is not
                // called on that path.
                if (e is CancellationException || delivered) throw e
                SeldaroLogger.e(TAG, "createCarrier failed", e)
                onResult(null)
            }
        }
    }

    /**
     * Same flow as createCarrier, against the UPDATE_CARRIER action: one callback, with null for
     * HTTP errors, blank bodies and failures.
     */
    override fun updateCarrier(request: UpdateCarrierRequest, onResult: (CarrierResponse?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                // A fresh key is sent with each update request.
                val key = IdempotencyKey.fresh()
                // Takes the client from getSeldaroClient(), not from the seldaroClient property
                // that most of the other methods use.
                val client = getSeldaroClient()
                val response = client.post(url("UPDATE_CARRIER")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val bodyText = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "updateCarrier: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // A blank body yields a null result.
                if (bodyText.isBlank()) {
                    onResult(null)
                    return@launch
                }
                // The reified nullable type argument acts like the nullable serializer in
                // createCarrier, so a JSON null body gives a null result.
                val decoded = json.decodeFromString<CarrierResponse?>(bodyText)
                delivered = true
                onResult(decoded)
            } catch (ce: CancellationException) { throw ce } catch (t: Throwable) {
                if (delivered) throw t
                SeldaroLogger.e("ShippingCarrierNetwork", "updateCarrier failed", t)
                onResult(null)
            }
        }
    }

    /**
     * Posts the request to RETRIEVE_CARRIER and delivers the decoded carrier list, or null on an
     * error status, a blank body or a failure.
     */
    override fun retrieveCarriers(
        request: RetrieveCarrierRequest,
        onResult: (CarrierListResponse?) -> Unit
    ) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("RETRIEVE_CARRIER")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val raw = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "retrieveCarriers: HTTP ${response.status.value}")
                    // Returns the Unit result of onResult(null) as the lambda's value, which is
                    // the same as calling it and then returning.
                    return@launch onResult(null)
                }
                if (raw.isBlank()) { onResult(null); return@launch }
                val r = json.decodeFromString(CarrierListResponse.serializer().nullable, raw)
                delivered = true
                onResult(r)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e("ShippingCarrierNetwork", "retrieveCarriers failed", t)
                onResult(null)
            }
        }
    }

    /**
     * Deletes a carrier. Result: the [CarrierResponse], or null on an HTTP error, an empty body
     * or a failure.
     */
    override fun deleteCarrier(request: DeleteCarrierRequest, onResult: (CarrierResponse?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                // The idempotency key is made inline while the request is built, still one per
                // call.
                val response = seldaroClient.post(url("DELETE_CARRIER")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    setBody(request)
                }
                val body = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "deleteCarrier: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                if (body.isBlank()) {
                    onResult(null)
                    return@launch
                }
                val decoded = json.decodeFromString(CarrierResponse.serializer().nullable, body)
                delivered = true
                onResult(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // As in the other callback methods, a throw from onResult after a real delivery
                // goes to the scope's handler rather than causing a second, null callback.
                if (delivered) throw t
                SeldaroLogger.e("ShippingCarrierNetwork", "deleteCarrier failed", t)
                onResult(null)
            }
        }
    }

    /**
     * Creates a shipping label. Result: the [LabelResponse], or null on an HTTP error, an empty
     * body or a failure.
     */
    override fun createLabel(request: CreateLabelRequest, onResult: (LabelResponse?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                // Posts to CREATE_LABEL with a key made for this call alone. An HTTP error, a
                // blank body or a failure all reach onResult as null.
                val response = seldaroClient.post(url("CREATE_LABEL")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    setBody(request)
                }
                val body = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "createLabel: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                if (body.isBlank()) {
                    onResult(null)
                    return@launch
                }
                val decoded = json.decodeFromString(LabelResponse.serializer().nullable, body)
                delivered = true
                onResult(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                if (delivered) throw t
                SeldaroLogger.e("ShippingCarrierNetwork", "createLabel failed", t)
                onResult(null)
            }
        }
    }

    /**
     * Delivers the decoded label list from RETRIEVE_LABEL, or null.
     */
    override fun retrieveLabels(
        request: RetrieveLabelRequest,
        onResult: (LabelListResponse?) -> Unit,
    ) {
        scope.launch {
            var delivered = false
            try {
                val key = IdempotencyKey.fresh()
                val response: HttpResponse =
                    seldaroClient.post(url("RETRIEVE_LABEL")) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", key)
                        setBody(request)
                    }
                val body = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "retrieveLabels: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // Here a blank body becomes null and passes through the delivered flag, unlike the
                // carrier methods. So if onResult throws in that case, the exception is rethrown
                // rather than followed by a second null callback.
                val decoded = if (body.isBlank()) null else json.decodeFromString<LabelListResponse?>(body)
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e("ShippingCarrierNetwork", "retrieveLabels failed", t)
                onResult(null)
            }
        }
    }

    /**
     * Voids a label through VOID_LABEL and hands back the decoded label response, or null.
     */
    override fun voidLabel(
        request: VoidLabelRequest,
        onResult: (LabelResponse?) -> Unit,
    ) {
        scope.launch {
            var delivered = false
            try {
                val key = IdempotencyKey.fresh()
                val response: HttpResponse =
                    seldaroClient.post(url("VOID_LABEL")) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", key)
                        setBody(request)
                    }
                val body = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "voidLabel: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // Same blank-body handling as retrieveLabels: a blank reply counts as a delivered
                // null result.
                val decoded = if (body.isBlank()) null else json.decodeFromString<LabelResponse?>(body)
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e("ShippingCarrierNetwork", "voidLabel failed", t)
                onResult(null)
            }
        }
    }

    /**
     * Posts to CREATE_TRACKING. The callback gets the decoded tracking record, or null for an
     * error status, a blank body or a failure.
     */
    override fun createTracking(request: CreateTrackingRequest, onResult: (ShipmentTrackingResponse?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                // Uses getSeldaroClient(), as updateCarrier does.
                val response = getSeldaroClient().post(url("CREATE_TRACKING")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val raw = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "createTracking: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                if (raw.isBlank()) { onResult(null); return@launch }
                val decoded = json.decodeFromString<ShipmentTrackingResponse?>(raw)
                delivered = true
                onResult(decoded)
            } catch (e: Throwable) {
                if (e is CancellationException || delivered) throw e
                SeldaroLogger.e("ShippingCarrierNetwork", "createTracking failed", e)
                onResult(null)
            }
        }
    }

    /**
     * Posts the lookup to RETRIEVE_TRACKING and delivers the tracking record, or null on the same
     * failure paths as the other callback methods.
     */
    override fun retrieveTracking(request: RetrieveTrackingRequest, onResult: (ShipmentTrackingResponse?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = getSeldaroClient().post(url("RETRIEVE_TRACKING")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val raw = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "retrieveTracking: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                if (raw.isBlank()) { onResult(null); return@launch }
                val decoded = json.decodeFromString<ShipmentTrackingResponse?>(raw)
                delivered = true
                onResult(decoded)
            } catch (e: Throwable) {
                if (e is CancellationException || delivered) throw e
                SeldaroLogger.e("ShippingCarrierNetwork", "retrieveTracking failed", e)
                onResult(null)
            }
        }
    }

    /**
     * Posts an event to ADD_TRACKING_EVENT. The callback receives the tracking record from the
     * reply, or null.
     */
    override fun addTrackingEvent(
        request: AddTrackingEventRequest,
        onResult: (ShipmentTrackingResponse?) -> Unit,
    ) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("ADD_TRACKING_EVENT")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val raw = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "addTrackingEvent: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                if (raw.isBlank()) {
                    onResult(null)
                    return@launch
                }
                val decoded = json.decodeFromString<ShipmentTrackingResponse?>(raw)
                delivered = true
                onResult(decoded)
            } catch (e: Throwable) {
                // Cancellation must propagate to the coroutine machinery.
                if (e is CancellationException || delivered) throw e
                SeldaroLogger.e("ShippingCarrierNetwork", "addTrackingEvent failed", e)
                onResult(null)
            }
        }
    }

    /**
     * Single POST to the create-carrier endpoint.
     *
     * @param request The carrier to create.
     * @return [Result.success] with [CarrierResponse], or [Result.failure] with [ApiError].
     */
    override suspend fun createCarrierAsync(request: CreateCarrierRequest): Result<CarrierResponse> {
        // The key is made before the try, and this method makes a single attempt with it.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url("CREATE_CARRIER")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Kept for the error mapping below, which stores the status in each ApiError it builds
            // from a reply.
            val responseCode = response.status.value

            // readCappedResponseBody returns a Result. A failed read is returned unchanged and
            // takes priority over the status check.
            val responseBodyResult = readCappedResponseBody(response, TAG, "createCarrier")
            val responseBody = responseBodyResult.getOrElse { cause ->
                return Result.failure(cause)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "createCarrier: HTTP error ($responseCode)")
                // A non-2xx reply hands its body to apiErrorForErrorBody, so the caller's error is
                // built from the reply body as well as the status code.
                return Result.failure(apiErrorForErrorBody(responseCode, responseBody))
            }

            // A 2xx reply with a blank body is a failure here, unlike the callback methods, which
            // pass null. For example, a 204 becomes ApiError.Server with code "empty_response" and
            // status 204.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "createCarrier: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = responseCode
                    )
                )
            }

            // Only decoding sits inside this inner try. A 200 with malformed JSON becomes
            // ApiError.Server "decode_error" with status 200, not a network error.
            try {
                val decoded = json.decodeFromString<CarrierResponse>(responseBody)
                SeldaroLogger.d(TAG, "createCarrier: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only Exception is caught here. An Error thrown while decoding reaches the outer
                // Throwable clause and is reported as ApiError.Network.
                SeldaroLogger.e(TAG, "createCarrier: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = responseCode
                    )
                )
            }
        } catch (e: CancellationException) {
            // Rethrown before the broader clauses, so cancelling the caller's coroutine never
            // becomes a failed Result.
            throw e
        } catch (e: ResponseException) {
            // Handles a client that throws for a status itself; apiErrorForResponseException
            // builds the error from that exception.
            Result.failure(apiErrorForResponseException(e, TAG, "createCarrier"))
        } catch (e: HttpRequestTimeoutException) {
            // This clause comes before IOException, which Ktor's timeout exception extends, so a
            // timeout becomes ApiError.Timeout rather than a network error.
            SeldaroLogger.e(TAG, "createCarrier timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "createCarrier I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            // Any other throwable, such as a failure while serializing the request, becomes
            // ApiError.Network with code "network_error".
            SeldaroLogger.e(TAG, "createCarrier failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Same contract as createCarrierAsync, built from nested runCatching calls. The inner one
     * yields a Result holding the final Result, and getOrElse maps a thrown exception to an
     * ApiError. The outer runCatching with getOrThrow passes on whatever that mapping rethrows,
     * which is how cancellation escapes.
     */
    override suspend fun retrieveCarriersAsync(
        request: RetrieveCarrierRequest,
    ): Result<CarrierListResponse> = runCatching {
        	val idempotencyKey = IdempotencyKey.fresh()
	val tag = "ShippingCarrierNetwork"
	val method = "retrieveCarriers"
    // A local copy of the decoder, used by the decode step below.
    val json = this.json
	runCatching {
	    // preparePost(...).execute() sends the request and returns the response, playing the part
	    // of post in the other methods.
	    val response = seldaroClient.preparePost(url("RETRIEVE_CARRIER")) {
		contentType(ContentType.Application.Json)
		header("Idempotency-Key", idempotencyKey)
		setBody(request)
	    }.execute()
	    val code = response.status.value
	    // Called here as an extension on the response, with the tag and method name that are also
	    // used in its logging.
	    val bodyResult = response.readCappedResponseBody(tag, method)
	    
	    // A failed body read is returned as the call's failure
	    val body = bodyResult.getOrElse {
		// The label targets the inner runCatching. The read failure becomes that lambda's value
		// and skips the status and body checks.
		return@runCatching Result.failure(it)
	    }
	    
    	// A non-2xx status maps its body through apiErrorForErrorBody, as in createCarrierAsync.
    	if (!response.status.isSuccess()) {
    	    SeldaroLogger.e(tag, "$method: HTTP error ($code)")
    	    return@runCatching Result.failure(apiErrorForErrorBody(code, body))
    	}
    
    	// A blank 2xx body is a failure with code "empty_response" and the reply's status, not a
    	// null success.
    	if (body.isBlank()) {
    	    SeldaroLogger.e(tag, "$method: blank response body")
    	    return@runCatching Result.failure(
    		ApiError.Server("empty_response", "Server returned empty response", code),
    	    )
    	}
    
	    // runCatching also catches CancellationException, so the onFailure branch below has to
	    // rethrow it explicitly.
	    runCatching {
	    		json.decodeFromString(CarrierListResponse.serializer(), body).also {
		    SeldaroLogger.d(tag, "$method: success")
		}
	    }.fold(onSuccess = { Result.success(it) }, onFailure = { error ->
		if (error is CancellationException) throw error
		// Only exceptions count as decode failures; errors go to the handler below
		if (error !is Exception) throw error
		SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${error.message}", error)
		Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${error.message}", code))
	    })
	}.getOrElse { error ->
	    if (error is CancellationException) throw error
	    // Picks the ApiError by exception type, in the same order as the catch clauses of
	    // createCarrierAsync. HttpRequestTimeoutException is checked before IOException so a
	    // timeout is not reported as a plain I/O error.
	    when (error) {
		is ResponseException -> Result.failure(apiErrorForResponseException(error, tag, method))
		is HttpRequestTimeoutException -> {
		    SeldaroLogger.e(tag, "$method timed out: ${error.message}", error)
		    Result.failure(ApiError.Timeout(cause = error, message = error.message ?: "Request timed out"))
		}
	     	    	is IOException -> {
			SeldaroLogger.e(tag, "$method I/O error: ${error.message}", error)
			Result.failure(ApiError.Network("network_error", error.message ?: "Network I/O error", error))
	    }
	 	    else -> {
			// Anything unmatched, including an Error rethrown by the decode step, ends as
			// ApiError.Network "network_error".
			SeldaroLogger.e(tag, "$method failed: ${error.message}", error)
			Result.failure(ApiError.Network("network_error", error.message ?: "Network request failed", error))
	    }
	    }
	}
    }.getOrThrow()


    // Posts a label request with a fresh idempotency key and maps every outcome to a Result.
    override suspend fun createLabelAsync(request: CreateLabelRequest): Result<LabelResponse> {
        // One key per call, made before the request is built.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ShippingCarrierNetwork"
        val methodName = "createLabel"
        return try {
            val response = seldaroClient.preparePost(url("CREATE_LABEL")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val code = response.status.value
            // A failed capped read returns its own failure at once, before the status is looked
            // at.
            val body = response.readCappedResponseBody(tag, methodName).getOrElse {
                return Result.failure(it)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$methodName: HTTP error ($code)")
                // A non-2xx reply becomes the ApiError built from its status and body.
                return Result.failure(apiErrorForErrorBody(code, body))
            }

            // A 2xx with an empty body gives ApiError.Server "empty_response" carrying the status,
            // for example 204.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$methodName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = code,
                    ),
                )
            }

            // Decoding has its own try, so a malformed 2xx body maps to "decode_error" rather than
            // reaching the outer network clauses.
            try {
                val parsed = json.decodeFromString<LabelResponse>(body)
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
            // Status exceptions thrown by the client are turned into ApiError by the shared
            // helper.
            Result.failure(apiErrorForResponseException(e, tag, methodName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$methodName timed out: ${e.message}", e)
            // Caught before IOException so timeouts keep their own ApiError.Timeout type.
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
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
            // The last resort: any other throwable becomes ApiError.Network with code
            // "network_error".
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
     * Looks up tracking with one POST to RETRIEVE_TRACKING. It returns the decoded record, or an
     * ApiError failure by the same rules as createCarrierAsync.
     */
    override suspend fun retrieveTrackingAsync(request: RetrieveTrackingRequest): Result<ShipmentTrackingResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val cls = "ShippingCarrierNetwork"

        return try {
            val response: HttpResponse = seldaroClient.post(url("RETRIEVE_TRACKING")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val code = response.status.value
            // A failed body read is returned as is, before the status is looked at.
            val text = response.readCappedResponseBody(cls, "retrieveTracking").getOrElse {
                return Result.failure(it)
            }

            // The if/else chain is the value of the try, so each branch's Result is what the
            // method returns.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(cls, "retrieveTracking: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, text))
            } else if (text.isBlank()) {
                SeldaroLogger.e(cls, "retrieveTracking: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            } else {
                try {
                    // A decode failure here, as in the other Async methods, becomes "decode_error"
                    // with the reply's status.
                    val body = json.decodeFromString(ShipmentTrackingResponse.serializer(), text)
                    SeldaroLogger.d(cls, "retrieveTracking: success")
                    Result.success(body)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(cls, "retrieveTracking: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Error statuses thrown by the client are mapped by apiErrorForResponseException, with
            // this method's name for logging.
            Result.failure(apiErrorForResponseException(e, cls, "retrieveTracking"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(cls, "retrieveTracking timed out: ${e.message}", e)
            // Checked ahead of IOException so the timeout is not reported as a network error.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(cls, "retrieveTracking I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(cls, "retrieveTracking failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Holds the shared log tag and the Koin lookup.
     */
    companion object {
        /**
         * Log tag used by the methods that refer to TAG; the others repeat the same text as a
         * literal.
         */
        private const val TAG = "ShippingCarrierNetwork"

        /**
         * Returns the instance registered in Koin's root scope. The call fails if Koin has not
         * been started or holds no definition for ShippingCarrierNetwork.
         */
        fun shared(): ShippingCarrierNetwork {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get<ShippingCarrierNetwork>()
        }

    }
}

/**
 * Builds a new instance on each call, each with its own coroutine scope, unlike shared(), which
 * returns what Koin holds. The result is typed as the interface.
 */
fun shippingCarrierNetwork(): IShippingCarrierNetwork {
    // Opting in here lets this call use declarations marked ExperimentalShippingCarrierApi without
    // a compile error.
    @OptIn(ExperimentalShippingCarrierApi::class)
    return ShippingCarrierNetwork()
}
