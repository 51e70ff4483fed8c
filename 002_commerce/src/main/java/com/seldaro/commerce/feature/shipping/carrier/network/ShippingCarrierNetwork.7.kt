package com.seldaro.commerce.feature.shipping.carrier.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.feature.shipping.carrier.network.AddTrackingEventRequest
import com.seldaro.core.feature.shipping.carrier.network.ShipmentTrackingResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

@StabilityInferred(parameters = 0)
class ShippingCarrierNetwork : IShippingCarrierNetwork {

    private val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed request from cancelling the others in flight. onResult runs
     * on Dispatchers.Default, not the main thread.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("ShippingCarrierNetwork")
    )

    override fun addTrackingEvent(
        request: AddTrackingEventRequest,
        onResult: (ShipmentTrackingResponse?) -> Unit,
    ) {
        scope.launch {
            try {
                // The key is made inside each launch, so every call sends its own key, and calling
                // again is not a repeat of an earlier request.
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
                // A success with an empty body yields null instead of a decode error.
                if (raw.isBlank()) {
                    onResult(null)
                    return@launch
                }
                // Decoding as a nullable type turns a literal null body into a null result. A
                // malformed body throws and ends in the catch below with null.
                onResult(json.decodeFromString<ShipmentTrackingResponse?>(raw))
            } catch (e: Throwable) {
                // Cancellation must propagate to the coroutine machinery.
                if (e is CancellationException) throw e
                SeldaroLogger.e("ShippingCarrierNetwork", "addTrackingEvent failed", e)
                onResult(null)
            }
        }
    }
}
