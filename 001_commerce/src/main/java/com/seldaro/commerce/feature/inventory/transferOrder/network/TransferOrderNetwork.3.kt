package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.transferOrder.network.DeleteTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.DeleteTransferOrderResponse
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

import kotlinx.serialization.builtins.nullable

class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {

    /**
     * onResult is called exactly once on every path except cancellation, and null covers blank
     * bodies, HTTP errors and exceptions alike.
     */
    override suspend fun delete(request: DeleteTransferOrderRequest, onResult: (DeleteTransferOrderResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "delete")
        try {
            // The key is created inside each call, so calling delete again sends its own key
            // rather than reusing this one.
            val key = IdempotencyKey.fresh()
            val client = seldaroClient
            val httpResponse: HttpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val body = httpResponse.bodyAsText()
            // Blank bodies are checked before the status, so an error status with an empty body is
            // logged as a missing payload.
            if (body.isBlank()) {
                SeldaroLogger.e("TransferOrderNetwork", "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("TransferOrderNetwork", "delete: success")
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("TransferOrderNetwork", "delete: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer turns a JSON null body into onResult(null), while malformed
            // JSON throws into the catch below.
            onResult(decoder.decodeFromString(DeleteTransferOrderResponse.serializer().nullable, body))
        } catch (e: Throwable) {
            // Cancellation must propagate instead of being reported as a failed call.
            if (e is CancellationException) throw e
            SeldaroLogger.e("TransferOrderNetwork", "delete failed: ${e.message}", e)
            onResult(null)
        }
    }
}
