package com.seldaro.commerce.feature.inventory.warehouseStock.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksByWarehouseRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksResponse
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

@StabilityInferred(parameters = 0)
class WarehouseStockNetwork : BaseNetwork(), IWarehouseStockNetwork {

    // Posts the request, decodes the stock response and reports it through the callback;
    // any failure other than cancellation is reported as null.
    override suspend fun listByWarehouse(
        request: RetrieveWarehouseStocksByWarehouseRequest,
        onResult: (RetrieveWarehouseStocksResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/warehouse/stock/", "list-by-warehouse")
        try {
            // A new key is made on every call, so two calls never share one.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // A blank body is reported as null whatever the HTTP status, so the decoder never sees
            // empty input.
            if (body.isBlank()) {
                SeldaroLogger.e("WarehouseStockNetwork", "listByWarehouse: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("WarehouseStockNetwork", "listByWarehouse: success")
            if (response.status.isSuccess()) {
                // Decoding into a nullable type lets a literal JSON null body reach the callback
                // as null.
                onResult(getDecoder().decodeFromString<RetrieveWarehouseStocksResponse?>(body))
            } else {
                SeldaroLogger.e("WarehouseStockNetwork", "listByWarehouse: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (t: Throwable) {
            // Cancellation must be rethrown so the calling coroutine stops; catching it here would
            // report it as an ordinary failure through the callback.
            if (t is CancellationException) throw t
            SeldaroLogger.e("WarehouseStockNetwork", "listByWarehouse failed: ${t.message}", t)
            onResult(null)
        }
    }

}
