package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.warehouseStock.network.DeleteWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.DeleteWarehouseStockResponse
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

    /**
     * onResult is called exactly once with a response or null, except on cancellation, which is
     * rethrown without a callback.
     */
    override suspend fun delete(
        request: DeleteWarehouseStockRequest,
        onResult: (DeleteWarehouseStockResponse?) -> Unit
    ) {
        val path = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/warehouse/stock/",
            "delete"
        )
        try {
            val response = seldaroClient.post(path) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val body = response.bodyAsText()
            // A blank body yields null whatever the status, so this check runs before the status
            // is inspected.
            if (body.isBlank()) {
                SeldaroLogger.e("WarehouseStockNetwork", "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("WarehouseStockNetwork", "delete: success")
            // A non-2xx status yields null even when the body holds a decodable payload.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("WarehouseStockNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a literal JSON null decode to null; malformed JSON
            // throws and is reported as null below.
            val result = decoder.decodeFromString(DeleteWarehouseStockResponse.serializer().nullable, body)
            onResult(result)
        } catch (e: Throwable) {
            // Cancellation must propagate; any other failure is reported as a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("WarehouseStockNetwork", "delete failed: ${e.message}", e)
            onResult(null)
        }
    }
}
