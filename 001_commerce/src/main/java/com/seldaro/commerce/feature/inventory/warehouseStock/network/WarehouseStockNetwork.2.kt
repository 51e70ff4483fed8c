package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.warehouseStock.network.UpdateWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.UpdateWarehouseStockResponse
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

/**
 * Every failure path of update ends in exactly one onResult(null) call; callers cannot tell a
 * blank body, an HTTP error and an exception apart.
 */
class WarehouseStockNetwork : BaseNetwork(), IWarehouseStockNetwork {
    companion object {
        private const val TAG = "WarehouseStockNetwork"
    }

    /**
     * Update stock for a product at a warehouse
     */
    override suspend fun update(
        request: UpdateWarehouseStockRequest,
        onResult: (UpdateWarehouseStockResponse?) -> Unit
    ) {
        val path = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "update")
        try {
            val response: HttpResponse = seldaroClient.post(path) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val text = response.bodyAsText()
            // Checked before the status, so an error response with an empty body also ends here.
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "update: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A literal JSON null body decodes to null; a malformed body throws and is reported as
            // null below.
            val data = decoder.decodeFromString<UpdateWarehouseStockResponse?>(text)
            onResult(data)
        } catch (e: Throwable) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a failed
            // update.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
            onResult(null)
        }
    }

}
