package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.purchaseorder.network.ReceivePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.ReceivePurchaseOrderResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

// The receive call posts a purchase order receipt, reads the reply body and passes
// the decoded response, or null on failure, to the callback.
class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {

    // ── Internal ──────────────────────────────────────────────────────────────────

    companion object {
        private const val TAG = "PurchaseOrderNetwork"
        private const val BASE_PATH = "/api/inventory/purchase-order/"
    }

    // ── Purchase Order mutations ────────────────────────────────────────────────────

    override suspend fun receive(
        request: ReceivePurchaseOrderRequest,
        onResult: (ReceivePurchaseOrderResponse?) -> Unit,
    ) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor(BASE_PATH, "receive")
        try {
            // A new key is made on every call, so separate calls to receive never share one.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse =
                seldaroClient.post {
                    url(apiRoute)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val raw = response.bodyAsText()
            // A blank body is treated as failure before the status is checked, so even a 2xx reply
            // with no content gives null rather than a decode error.
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "receive: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "receive: success")
            if (response.status.isSuccess()) {
                // The nullable serializer lets a literal JSON null body decode to null instead of
                // throwing.
                onResult(getDecoder().decodeFromString(ReceivePurchaseOrderResponse.serializer().nullable, raw))
            } else {
                SeldaroLogger.e(TAG, "receive: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (c: CancellationException) {
            // Cancellation has to be rethrown before the Throwable catch below, or a cancelled
            // coroutine would be swallowed and reported as a null result.
            throw c
        } catch (t: Throwable) {
            // Network and decoding errors both end here, and the callback gets null.
            SeldaroLogger.e(TAG, "receive failed: ${t.message}", t)
            onResult(null)
        }
    }

}
