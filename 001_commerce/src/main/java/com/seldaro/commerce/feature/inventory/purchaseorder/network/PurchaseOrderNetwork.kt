package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.purchaseorder.network.RetrievePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.RetrievePurchaseOrderResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

// Sends a purchase order retrieve request and passes the decoded response, or null on failure, to onResult.
class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {

    override suspend fun retrieve(
        request: RetrievePurchaseOrderRequest,
        onResult: (RetrievePurchaseOrderResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/purchase-order/", "get")
        try {
            // A new key is made on every call, so repeated calls never share one.
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient
                .request(apiRoute) {
                    // POST is used so the request can carry a JSON body.
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val result = response.bodyAsText()
            // A blank body gives null whatever the HTTP status, so this is checked before the
            // status.
            if (result.isBlank()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("PurchaseOrderNetwork", "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer turns a JSON null body into a null result; malformed JSON
            // throws and is caught below.
            onResult(decoder.decodeFromString(RetrievePurchaseOrderResponse.serializer().nullable, result))
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine stops as cancelled instead of being
            // reported to onResult as a null result.
            if (t is CancellationException) throw t
            SeldaroLogger.e("PurchaseOrderNetwork", "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }
}
