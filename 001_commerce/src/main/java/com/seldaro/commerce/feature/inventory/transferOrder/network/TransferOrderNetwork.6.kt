package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.transferOrder.network.ShipTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderResponse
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
import kotlinx.serialization.decodeFromString

class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {

    // Posts a transfer order shipment and passes the decoded result, or null on failure, to the callback.
    override suspend fun ship(request: ShipTransferOrderRequest, onResult: (TransferOrderResponse?) -> Unit) {
        val api = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "ship")
        try {
            val response = seldaroClient.post(api) {
                contentType(ContentType.Application.Json)
                // Each call generates a new key.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val text = response.bodyAsText()
            // A blank body gives null before the status is read, even on an error status.
            if (text.isBlank()) { SeldaroLogger.e("TransferOrderNetwork", "ship: null response or payload"); onResult(null); return }
            SeldaroLogger.d("TransferOrderNetwork", "ship: success")
            if (!response.status.isSuccess()) { SeldaroLogger.e("TransferOrderNetwork", "ship: HTTP ${response.status.value}"); onResult(null); return }
            // A literal JSON null body decodes to null. A malformed body throws and ends in the
            // catch below, so onResult(null) also runs then.
            onResult(decoder.decodeFromString<TransferOrderResponse?>(text))
        } catch (e: Throwable) {
            // Coroutine cancellation must propagate rather than be reported as a null result, or a
            // cancelled caller would still receive a callback.
            if (e is CancellationException) throw e
            SeldaroLogger.e("TransferOrderNetwork", "ship failed: ${e.message}", e)
            onResult(null)
        }
    }
}
