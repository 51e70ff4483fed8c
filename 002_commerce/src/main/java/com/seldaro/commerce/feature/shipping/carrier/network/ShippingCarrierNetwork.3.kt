package com.seldaro.commerce.feature.shipping.carrier.network

import com.seldaro.core.feature.shipping.carrier.network.CarrierListResponse
import com.seldaro.core.feature.shipping.carrier.network.RetrieveCarrierRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

class ShippingCarrierNetwork : IShippingCarrierNetwork {

    /**
     * SupervisorJob keeps one failed request from cancelling the scope and every later
     * retrieveCarriers call.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("ShippingCarrierNetwork")
    )
    private val json: Json = AppJson.json

    /**
     * onResult gets null for a non-2xx status, a blank body, a JSON null or any thrown error, and
     * runs on a Dispatchers.Default thread.
     */
    override fun retrieveCarriers(
        request: RetrieveCarrierRequest,
        onResult: (CarrierListResponse?) -> Unit
    ) {
        scope.launch {
            try {
                // A new key per call, so each retrieveCarriers call counts as a distinct request.
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("RETRIEVE_CARRIER")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val raw = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "retrieveCarriers: HTTP ${response.status.value}")
                    return@launch onResult(null)
                }
                if (raw.isBlank()) { onResult(null); return@launch }
                // The nullable serializer turns a literal JSON null body into null rather than a
                // decoding exception.
                val r = json.decodeFromString(CarrierListResponse.serializer().nullable, raw)
                onResult(r)
            } catch (t: Throwable) {
                // Rethrown so coroutine cancellation propagates instead of being reported to the
                // caller as a null result.
                if (t is CancellationException) throw t
                SeldaroLogger.e("ShippingCarrierNetwork", "retrieveCarriers failed", t)
                onResult(null)
            }
        }
    }
}
