package com.seldaro.commerce.feature.inventory.transferOrder.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.transferOrder.network.RetrieveTransferOrdersRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrdersResponse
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
class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {

    companion object {
        private const val TAG = "TransferOrderNetwork"
    }

    // ===============================
    // List transfer orders (POST with body)
    // ===============================
    override suspend fun list(
        request: RetrieveTransferOrdersRequest,
        onResult: (TransferOrdersResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/warehouse/transfer-order/", "list")
        try {
            val response: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)

                // Idempotency header
                header("Idempotency-Key", IdempotencyKey.fresh())

                setBody(request)
            }

            val responseBody = response.bodyAsText()

            // The blank-body check runs before the status check, so a failed response with an
            // empty body is logged as a missing payload, not by its HTTP code.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "list: null response or payload")
                onResult(null)
                return
            }
            else{
                SeldaroLogger.d(TAG, "list: success")
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "list: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Explicitly tell Kotlin what's decoding
            val decoded: TransferOrdersResponse? =
                decoder.decodeFromString<TransferOrdersResponse?>(responseBody)

            onResult(decoded)

        } catch (e: Throwable) {
            // Coroutine cancellation is rethrown rather than reported, so a cancelled caller is
            // never handed a null result and the cancellation still reaches its scope.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "list failed: ${e.message}", e)
            // Blank bodies, non-success statuses, transport errors and decode errors all reach
            // onResult as null.
            onResult(null)
        }
    }
}
