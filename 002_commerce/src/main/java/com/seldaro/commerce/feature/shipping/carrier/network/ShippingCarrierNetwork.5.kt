package com.seldaro.commerce.feature.shipping.carrier.network

import com.seldaro.core.feature.shipping.carrier.network.LabelListResponse
import com.seldaro.core.feature.shipping.carrier.network.LabelResponse
import com.seldaro.core.feature.shipping.carrier.network.RetrieveLabelRequest
import com.seldaro.core.feature.shipping.carrier.network.VoidLabelRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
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

// Retrieves and voids shipping labels over the network, each call running in
// a background coroutine and reporting back through a callback.
class ShippingCarrierNetwork : IShippingCarrierNetwork {

    // Shared JSON configuration used for DTO parsing.
    private val json = AppJson.json

    // Background scope driving the suspending HTTP calls. A failure in one call
    // is caught inside the per-call coroutine below, so the handler here only
    // surfaces anything that escapes that guard.
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("ShippingCarrierNetwork"),
    )

    /**
     * onResult runs on a Dispatchers.Default thread, not the caller's. A null result stands for a
     * non-2xx status, an empty body or a failed request or parse.
     */
    override fun retrieveLabels(
        request: RetrieveLabelRequest,
        onResult: (LabelListResponse?) -> Unit,
    ) {
        scope.launch {
            try {
                // Each call makes a new key, so calling this again with the same request sends a
                // different Idempotency-Key.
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
                // A blank 2xx body gives null instead of a decode error. Malformed JSON throws and
                // is reported as null by the catch below.
                onResult(if (body.isBlank()) null else json.decodeFromString<LabelListResponse?>(body))
            } catch (t: Throwable) {
                // Rethrow cancellation so a cancelled call ends quietly instead of being logged
                // and reported as a failed lookup.
                if (t is CancellationException) throw t
                SeldaroLogger.e("ShippingCarrierNetwork", "retrieveLabels failed", t)
                onResult(null)
            }
        }
    }

    /**
     * Same contract as retrieveLabels: the callback runs off the caller's thread, and null covers
     * HTTP, empty-body, network and parse failures.
     */
    override fun voidLabel(
        request: VoidLabelRequest,
        onResult: (LabelResponse?) -> Unit,
    ) {
        scope.launch {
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
                onResult(if (body.isBlank()) null else json.decodeFromString<LabelResponse?>(body))
            } catch (t: Throwable) {
                // Cancellation propagates here as it does in retrieveLabels.
                if (t is CancellationException) throw t
                SeldaroLogger.e("ShippingCarrierNetwork", "voidLabel failed", t)
                onResult(null)
            }
        }
    }

}
