package com.seldaro.commerce.feature.inventory.purchaseorder.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.purchaseorder.network.CancelPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CancelPurchaseOrderResponse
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

    // Posts a cancellation request, reads the response and reports the result.
    override suspend fun cancel(request: CancelPurchaseOrderRequest, onResult: (CancelPurchaseOrderResponse?) -> Unit) {
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "cancel")
        // Every other path calls onResult exactly once, with null for a blank body, a non-2xx
        // status or any thrown error.
        try {
            // The key is made once per call, so two separate cancel calls for the same order carry
            // different keys.
            val idemKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val data = response.bodyAsText()
            if (data.isBlank()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "cancel: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("PurchaseOrderNetwork", "cancel: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "cancel: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer turns a literal JSON null body into a null result instead of
            // an exception.
            val mapped = decoder.decodeFromString(CancelPurchaseOrderResponse.serializer().nullable, data)
            onResult(mapped)
        } catch (e: Throwable) {
            // Coroutine cancellation is rethrown so it reaches the caller instead of turning into
            // a null result; in that case onResult is never called.
            if (e is CancellationException) throw e
            SeldaroLogger.e("PurchaseOrderNetwork", "cancel failed: ${e.message}", e)
            onResult(null)
        }
    }

}
