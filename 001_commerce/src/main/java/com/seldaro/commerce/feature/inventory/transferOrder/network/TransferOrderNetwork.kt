package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.transferOrder.network.CreateTransferOrderRequest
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
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.builtins.nullable

class TransferOrderNetwork: BaseNetwork() ,ITransferOrderNetwork {


    companion object {
        private const val TAG = "TransferOrderNetwork"
    }

    /**
     * Failures never propagate, except cancellation: a blank body, a non-2xx status or any other
     * thrown error all end in onResult(null).
     */
    override suspend fun create(
        request: CreateTransferOrderRequest,
        onResult: (TransferOrderDetailResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "create")

        try {
            // A fresh key per call lets the server detect duplicate submissions.
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)

                setBody(request)
            }

            val rawText = response.bodyAsText()
            // This check runs before the status check, so a blank body yields null whatever the
            // status.
            if (rawText.isBlank()) {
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

            val decoder = getDecoder()
            // The nullable serializer turns a literal JSON null body into a null result.
            val modelList: TransferOrderDetailResponse? =
                decoder.decodeFromString(TransferOrderDetailResponse.serializer().nullable, rawText)
            onResult(modelList)
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine actually stops; catching it like other
            // errors would swallow the cancel and still call onResult.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            onResult(null)
        }
    }

}
