package com.seldaro.commerce.feature.shipping.carrier.network

import com.seldaro.core.feature.shipping.carrier.network.CarrierResponse
import com.seldaro.core.feature.shipping.carrier.network.UpdateCarrierRequest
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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class ShippingCarrierNetwork : IShippingCarrierNetwork {
    private val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed update from cancelling the scope and other updates in it.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("ShippingCarrierNetwork")
    )

    override fun updateCarrier(request: UpdateCarrierRequest, onResult: (CarrierResponse?) -> Unit) {
        // Returns at once; onResult runs later on a Dispatchers.Default thread, not the caller's.
        scope.launch {
            // Cancellation is rethrown so the coroutine stops; any other failure, including
            // malformed JSON, is logged and reported as null.
            try {
                // A fresh key is sent with each update request.
                val key = IdempotencyKey.fresh()
                val client = getSeldaroClient()
                val response = client.post(url("UPDATE_CARRIER")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val bodyText = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "updateCarrier: HTTP ${response.status.value}")
                    // Callers get the same null for HTTP errors, blank bodies and thrown errors.
                    onResult(null)
                    return@launch
                }
                // A blank body yields a null result.
                if (bodyText.isBlank()) {
                    onResult(null)
                    return@launch
                }
                // The nullable type lets a JSON null body yield null instead of throwing.
                onResult(json.decodeFromString<CarrierResponse?>(bodyText))
            } catch (ce: CancellationException) { throw ce } catch (t: Throwable) {
                SeldaroLogger.e("ShippingCarrierNetwork", "updateCarrier failed", t)
                onResult(null)
            }
        }
    }
}
