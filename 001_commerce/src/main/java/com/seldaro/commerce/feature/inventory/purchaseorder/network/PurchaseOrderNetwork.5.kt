package com.seldaro.commerce.feature.inventory.purchaseorder.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.purchaseorder.network.SendPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.SendPurchaseOrderResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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
import kotlinx.serialization.builtins.nullable

@StabilityInferred(parameters = 0)
class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {
    companion object {
        private const val TAG = "PurchaseOrderNetwork"
    }

    /**
     * On every other path onResult is called exactly once, with null for a blank body, a
     * non-success status, or any thrown error.
     */
    override suspend fun send(
        request: SendPurchaseOrderRequest,
        onResult: (SendPurchaseOrderResponse?) -> Unit
    ) {
        val url: String =
            SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "send")
        try {
            // A fresh key per call lets the server drop duplicate submissions.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val raw: String = response.bodyAsText()
            // The blank check comes before the status check, so an empty body gives null whatever
            // the status.
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "send: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "send: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "send: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer turns a literal JSON null body into a null result; malformed
            // JSON throws and is caught below.
            onResult(
                decoder.decodeFromString(
                    SendPurchaseOrderResponse.serializer().nullable,
                    raw
                )
            )
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine stops, and onResult is not called for it.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "send failed: ${e.message}", e)
            onResult(null)
        }
    }
}
