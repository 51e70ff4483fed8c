package com.seldaro.commerce.feature.shipping.carrier.network

import com.seldaro.core.feature.shipping.carrier.network.CreateTrackingRequest
import com.seldaro.core.feature.shipping.carrier.network.RetrieveTrackingRequest
import com.seldaro.core.feature.shipping.carrier.network.ShipmentTrackingResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

// Excerpt of the class: the create and retrieve tracking calls, which post a request
// to the carrier and hand the decoded reply to a callback.
// Members used here, declared in other parts:
//   companion object
//   private fun url(action: String): String
class ShippingCarrierNetwork : IShippingCarrierNetwork {
    private val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed call from cancelling the others. Callbacks run on a
     * Dispatchers.Default thread, not the caller's.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("ShippingCarrierNetwork")
    )

    /**
     * onResult is called once with null on HTTP error, blank body, or any thrown failure, and not
     * at all if the scope is cancelled.
     */
    override fun createTracking(request: CreateTrackingRequest, onResult: (ShipmentTrackingResponse?) -> Unit) {
        scope.launch {
            try {
                // A new key is made on every call, so calling again sends a different key and is
                // not deduplicated.
                val idempotencyKey = IdempotencyKey.fresh()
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
                // A blank body returns null directly instead of failing in decode and being logged
                // as an exception.
                if (raw.isBlank()) { onResult(null); return@launch }
                // The nullable type lets a literal JSON null decode to null instead of throwing.
                onResult(json.decodeFromString<ShipmentTrackingResponse?>(raw))
            } catch (e: Throwable) {
                // Rethrowing keeps coroutine cancellation working. Swallowing it would report a
                // null result for a cancelled job.
                if (e is CancellationException) throw e
                SeldaroLogger.e("ShippingCarrierNetwork", "createTracking failed", e)
                onResult(null)
            }
        }
    }

    override fun retrieveTracking(request: RetrieveTrackingRequest, onResult: (ShipmentTrackingResponse?) -> Unit) {
        scope.launch {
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
                onResult(json.decodeFromString<ShipmentTrackingResponse?>(raw))
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("ShippingCarrierNetwork", "retrieveTracking failed", e)
                onResult(null)
            }
        }
    }

}
