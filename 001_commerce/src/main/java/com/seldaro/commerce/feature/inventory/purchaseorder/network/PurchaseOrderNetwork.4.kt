package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.purchaseorder.network.DeletePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.DeletePurchaseOrderResponse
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

class PurchaseOrderNetwork : BaseNetwork(),
    IPurchaseOrderNetwork {

    /**
     * onResult runs exactly once: null for a blank body, non-success status or any failure, else
     * the decoded response.
     */
    override suspend fun delete(
        request: DeletePurchaseOrderRequest,
        onResult: (DeletePurchaseOrderResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "delete")
        try {
            // A fresh key per call lets the server recognise retried deletes
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // Checked before the status, so an error status with an empty body also ends here.
            if (body.isBlank()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("PurchaseOrderNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer decodes a literal JSON null body to null instead of
            // throwing; malformed JSON throws into the catch.
            onResult(decoder.decodeFromString(DeletePurchaseOrderResponse.serializer().nullable, body))
        } catch (e: Throwable) {
            // Coroutine cancellation must propagate; catching it here would report a null result
            // for a call the caller already abandoned.
            if (e is CancellationException) throw e
            SeldaroLogger.e("PurchaseOrderNetwork", "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

}
