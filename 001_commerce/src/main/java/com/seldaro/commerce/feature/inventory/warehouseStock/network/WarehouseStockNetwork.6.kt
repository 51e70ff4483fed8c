package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksByProductRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

class WarehouseStockNetwork : BaseNetwork(), IWarehouseStockNetwork {

    // Posts the request to the stock-by-product endpoint, decodes the reply and
    // passes the result (or null on any failure) to the callback.
    override suspend fun listByProduct(
        request: RetrieveWarehouseStocksByProductRequest,
        onResult: (RetrieveWarehouseStocksResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/warehouse/stock/", "list-by-product")

        // runCatching is inline, so the early returns below leave listByProduct directly and skip
        // onFailure.
        runCatching {
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                // A new key is drawn on every call, so two calls never share one.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }

            val payload = response.bodyAsText()
            // The body is checked before the status, so an empty error reply is logged as a
            // missing payload rather than by its status code.
            if (payload.isBlank()) {
                SeldaroLogger.e("WarehouseStockNetwork", "listByProduct: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("WarehouseStockNetwork", "listByProduct: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("WarehouseStockNetwork", "listByProduct: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // With the nullable serializer, a literal JSON null yields a null result, while
            // malformed JSON throws and ends in onFailure.
            val result = decoder.decodeFromString(RetrieveWarehouseStocksResponse.serializer().nullable, payload)

            onResult(result)
        }.onFailure { ex ->
            if (ex is CancellationException) throw ex
            // Cancellation is rethrown so the coroutine still stops; every other failure becomes a
            // null result.
            SeldaroLogger.e("WarehouseStockNetwork", "listByProduct failed: ${ex.message}", ex)
            onResult(null)
        }
    }

}
