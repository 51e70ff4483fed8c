package com.seldaro.commerce.feature.shipping.carrier.network

import com.seldaro.core.feature.shipping.carrier.network.CarrierResponse
import com.seldaro.core.feature.shipping.carrier.network.CreateLabelRequest
import com.seldaro.core.feature.shipping.carrier.network.DeleteCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.LabelResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.post
import io.ktor.client.request.header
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
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

class ShippingCarrierNetwork : IShippingCarrierNetwork {
    /**
     * SupervisorJob keeps one failed request from cancelling the scope and the other calls in
     * flight. Callbacks run on Dispatchers.Default, not on a UI thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("ShippingCarrierNetwork")
    )

    /** Shared decoder. */
    private val json = AppJson.json


    /**
     * Deletes a carrier. Result: the [CarrierResponse], or null on an HTTP error, an empty body
     * or a failure.
     */
    override fun deleteCarrier(request: DeleteCarrierRequest, onResult: (CarrierResponse?) -> Unit) {
        scope.launch {
            try {
                val response = seldaroClient.post(url("DELETE_CARRIER")) {
                    contentType(ContentType.Application.Json)
                    // Each call sends a fresh key, so calling this again is a separate request,
                    // not a deduplicated retry.
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    setBody(request)
                }
                val body = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "deleteCarrier: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // A blank 2xx body is reported as null rather than handed to the decoder, where it
                // would throw.
                if (body.isBlank()) {
                    onResult(null)
                    return@launch
                }
                // The nullable serializer turns a literal "null" body into a null result instead
                // of a decode error.
                onResult(json.decodeFromString(CarrierResponse.serializer().nullable, body))
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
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
        // Same flow and null rules as deleteCarrier.
        scope.launch {
            try {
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
                onResult(json.decodeFromString(LabelResponse.serializer().nullable, body))
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                SeldaroLogger.e("ShippingCarrierNetwork", "createLabel failed", t)
                onResult(null)
            }
        }
    }

}
