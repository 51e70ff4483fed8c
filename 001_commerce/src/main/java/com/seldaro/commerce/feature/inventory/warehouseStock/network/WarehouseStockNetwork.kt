package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.warehouseStock.network.CreateWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.CreateWarehouseStockResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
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
 * Warehouse stock REST calls. [create] posts a warehouse stock request and hands the
 * decoded response, or null on any failure, to a callback.
 */
class WarehouseStockNetwork : BaseNetwork(), IWarehouseStockNetwork {
    private val TAG = "WarehouseStockNetwork"
    private val json = AppJson.json

    override suspend fun create(
        request: CreateWarehouseStockRequest,
        onResult: (CreateWarehouseStockResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "create")
        // Apart from cancellation, onResult is called exactly once on every path, with null for
        // any failure.
        try {
            val response: HttpResponse = seldaroClient
                .post(url) {
                    contentType(ContentType.Application.Json)
                    // A new key is generated on every call to create.
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    setBody(request)
                }

            val bodyText = response.bodyAsText()
            // This check runs before the status check, so an HTTP error with an empty body is
            // logged as a missing payload.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(TAG, "create: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A literal JSON null body decodes to null here.
            onResult(decoder.decodeFromString<CreateWarehouseStockResponse?>(bodyText))
        } catch (t: Throwable) {
            // Cancellation is rethrown so the calling coroutine still stops; it must not be
            // reported as an ordinary failure with a null result.
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
            onResult(null)
        }
    }
}
