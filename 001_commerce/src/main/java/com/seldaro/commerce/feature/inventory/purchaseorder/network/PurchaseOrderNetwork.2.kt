package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.purchaseorder.network.CreatePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CreatePurchaseOrderResponse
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

/** [IPurchaseOrderNetwork] backed by [BaseNetwork]. */
class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {

    override suspend fun create(
        request: CreatePurchaseOrderRequest,
        onResult: (CreatePurchaseOrderResponse?) -> Unit,
    ) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "create")
        try {
            // Each call to create mints its own key, so calling create again counts as a new
            // request rather than a repeat.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // A blank body reports null whatever the status, since there is nothing to decode.
            if (body.isBlank()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("PurchaseOrderNetwork", "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer makes a JSON null body produce null instead of throwing.
            onResult(decoder.decodeFromString(CreatePurchaseOrderResponse.serializer().nullable, body))
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine actually stops; otherwise it would be
            // logged and reported as an ordinary null result.
            if (t is CancellationException) throw t
            SeldaroLogger.e("PurchaseOrderNetwork", "create failed: ${t.message}", t)
            onResult(null)
        }
    }
}
