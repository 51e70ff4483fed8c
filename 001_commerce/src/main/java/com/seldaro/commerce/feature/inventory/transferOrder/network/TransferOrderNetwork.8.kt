package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.transferOrder.network.CancelTransferOrderRequest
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
import io.ktor.http.isSuccess
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {

    /**
     * Unless cancelled, onResult is called exactly once, with null on any failure.
     */
    override suspend fun cancel(
        request: CancelTransferOrderRequest,
        onResult: (TransferOrderResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", PATH_CANCEL)
        try {
            // Each call sends a freshly generated Idempotency-Key header.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()
            // A blank body is rejected before the status is checked, so a blank error response is
            // logged as a missing payload.
            if (payload.isBlank()) {
                SeldaroLogger.e(LOG_TAG, "cancel: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(LOG_TAG, "cancel: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(LOG_TAG, "cancel: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoding failures land in the catch and give null, as does a literal JSON null body.
            onResult(decoder.decodeFromString<TransferOrderResponse?>(payload))
        } catch (t: Throwable) {
            // Coroutine cancellation is rethrown so it propagates instead of being reported to
            // onResult as a failed cancel.
            if (t is CancellationException) throw t
            SeldaroLogger.e(LOG_TAG, "cancel failed: ${t.message}", t)
            onResult(null)
        }
    }

    companion object {
        private const val LOG_TAG = "TransferOrderNetwork"

        private const val PATH_CANCEL = "cancel"
    }
}
