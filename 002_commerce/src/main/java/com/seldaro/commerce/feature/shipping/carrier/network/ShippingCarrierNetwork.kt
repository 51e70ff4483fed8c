package com.seldaro.commerce.feature.shipping.carrier.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.shipping.carrier.network.CarrierResponse
import com.seldaro.core.feature.shipping.carrier.network.CreateCarrierRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.contentType
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class ShippingCarrierNetwork : IShippingCarrierNetwork {

    companion object {
        private const val TAG = "ShippingCarrierNetwork"

        fun shared(): ShippingCarrierNetwork {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get<ShippingCarrierNetwork>()
        }
    }

    /** Shared app JSON used to decode response bodies. */
    private val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed call from cancelling others running in this scope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler(TAG)
    )

    private fun url(action: String) =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/shipping/carrier/", action)

    /**
     * onResult runs once on a Dispatchers.Default thread. It gets null for any HTTP error, empty
     * body or exception.
     */
    override fun createCarrier(
        request: CreateCarrierRequest,
        onResult: (CarrierResponse?) -> Unit
    ) {
        scope.launch {
            try {
                // A new key is made on every call, so two calls with the same request count as two
                // separate creates.
                val idem = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("CREATE_CARRIER")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idem)
                    setBody(request)
                }
                val body = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "createCarrier: HTTP ${response.status.value}")
                    onResult(null); return@launch
                }
                // An empty body returns null instead of throwing a decode error.
                if (body.isBlank()) { onResult(null); return@launch }
                // The nullable serializer turns a JSON null body into null.
                onResult(json.decodeFromString(CarrierResponse.serializer().nullable, body))
            } catch (e: Throwable) {
                // Cancellation is rethrown so that stopping the scope ends the call instead of
                // being logged and reported as a failed create.
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "createCarrier failed", e)
                onResult(null)
            }
        }
    }

}
