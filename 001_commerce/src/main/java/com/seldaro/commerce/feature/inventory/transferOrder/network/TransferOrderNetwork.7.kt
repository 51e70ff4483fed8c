package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.transferOrder.network.ReceiveTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderDetailResponse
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

class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {

    companion object {
        private const val LOG_TAG = "TransferOrderNetwork"
        private const val ENDPOINT = "/api/warehouse/transfer-order/"
        private const val ACTION_RECEIVE = "receive"
    }

    // ---- Receive Items POST ------------------------------------------------------------

    /**
     * Posts a receive request for a transfer order and passes the decoded detail to
     * [onResult], or null when the call fails or returns no payload.
     */
    override suspend fun receiveItems(
        request: ReceiveTransferOrderRequest,
        onResult: (TransferOrderDetailResponse?) -> Unit,
    ) {
        // Built outside the try, so a failure here reaches the caller and onResult is not invoked.
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor(ENDPOINT, ACTION_RECEIVE)
        try {
            // A new key is made on every call, so separate calls never share one.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()
            if (payload.isBlank()) {
                SeldaroLogger.e(LOG_TAG, "receiveItems: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(LOG_TAG, "receiveItems: success")
            // A non-2xx response with a body still yields null; the body is not decoded.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(LOG_TAG, "receiveItems: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a literal JSON null body decode to null instead of
            // throwing.
            onResult(getDecoder().decodeFromString(TransferOrderDetailResponse.serializer().nullable, payload))
        } catch (throwable: Throwable) {
            // Cancellation must propagate so the coroutine stops; otherwise it would be swallowed
            // here and reported as a null result.
            if (throwable is CancellationException) throw throwable
            SeldaroLogger.e(LOG_TAG, "receiveItems failed: ${throwable.message}", throwable)
            onResult(null)
        }
    }

}
