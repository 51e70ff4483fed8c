package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStockResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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
import kotlinx.serialization.builtins.nullable

class WarehouseStockNetwork : BaseNetwork(), IWarehouseStockNetwork {

    // POSTs the request with a fresh Idempotency-Key header and passes the
    // decoded response, or null on any failure, to onResult.
    override suspend fun retrieve(
        request: RetrieveWarehouseStockRequest,
        onResult: (RetrieveWarehouseStockResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "get")
        try {
            // Each call makes its own key, so two separate calls are never treated as one request.
            val idempotencyKey = IdempotencyKey.fresh()
            val httpResponse: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = httpResponse.bodyAsText()

            // A blank body is checked before the status, so a blank error response is logged
            // without its HTTP code.
            if (bodyText.isBlank()) {
                SeldaroLogger.e("WarehouseStockNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("WarehouseStockNetwork", "retrieve: success")
            if (httpResponse.status.isSuccess()) {
                // The nullable serializer lets a literal JSON null body decode to null and be
                // passed on as such, instead of failing and landing in the catch.
                val body = decoder.decodeFromString(
                    RetrieveWarehouseStockResponse.serializer().nullable,
                    bodyText
                )
                onResult(body)
            } else {
                SeldaroLogger.e(
                    "WarehouseStockNetwork",
                    "retrieve: HTTP ${httpResponse.status.value}"
                )
                onResult(null)
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown so the calling coroutine still stops, rather than being
            // caught here and reported to onResult as a null result.
            if (t is CancellationException) throw t
            SeldaroLogger.e("WarehouseStockNetwork", "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

}
