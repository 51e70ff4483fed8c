package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.purchaseorder.network.UpdatePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.UpdatePurchaseOrderResponse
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

class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {
    companion object

    // Posts a purchase order update, reports the decoded response through onResult
    // and passes null on any failure.
    override suspend fun update(
        request: UpdatePurchaseOrderRequest,
        onResult: (UpdatePurchaseOrderResponse?) -> Unit,
    ) {
        // Built outside the try, so a failure here propagates to the caller and onResult is not
        // called.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/purchase-order/",
            "update",
        )
        try {
            // Drawn inside each update call, not kept between calls.
            val key = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val raw = response.bodyAsText()
            // Guard before any parsing: a blank body yields no result.
            if (raw.isBlank()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "update: null response or payload")
                onResult(null)
                return
            }
            // Checked after the blank test, so a failed status with an empty body logs the payload
            // message, not the status code.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            SeldaroLogger.d("PurchaseOrderNetwork", "update: success")
            // A literal JSON null decodes to null; malformed JSON throws and reaches
            // onResult(null) through the catch.
            onResult(decoder.decodeFromString(UpdatePurchaseOrderResponse.serializer().nullable, raw))
        } catch (e: CancellationException) {
            // Rethrown before the Throwable catch so coroutine cancellation reaches the caller
            // instead of being reported as a null result.
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("PurchaseOrderNetwork", "update failed: ${t.message}", t)
            onResult(null)
        }
    }
}
