package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.preorder.network.PreOrderResponse
import com.seldaro.core.feature.preorder.network.UpdatePreOrderStatusRequest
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

public class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {

    // Updates a pre-order's status on the server and passes the decoded response,
    // or null on any failure, to onResult.
    public override suspend fun updatePreOrderStatus(
        request: UpdatePreOrderStatusRequest,
        onResult: (PreOrderResponse?) -> Unit
    ) {
        val path       = "/update-status"
        val apiRoute   = "${SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", path)}"
        try {
            val response   = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val bodyString = response.bodyAsText()
            // The blank check comes before the status check, so a failed response with an empty
            // body is logged as blank, not with its HTTP code.
            if (bodyString.isBlank()) {
                SeldaroLogger.e(
                    tag = "PreOrderNetwork",
                    message = "updatePreOrderStatus: blank response body from $apiRoute",
                )
                return onResult(null)
            }
            SeldaroLogger.d(
                tag = "PreOrderNetwork",
                message = "updatePreOrderStatus: response received, ${bodyString.length} bytes",
            )
            // A non-2xx response reports null even when its body holds JSON, which is never
            // decoded.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    tag = "PreOrderNetwork",
                    message = "updatePreOrderStatus: HTTP ${response.status.value}",
                )
                return onResult(null)
            }
            val json = decoder
            // Decoding as a nullable type lets a literal JSON null body pass through as null.
            onResult(
                json.decodeFromString<PreOrderResponse?>(bodyString)
            )
        } catch (t: Throwable) {
            // Coroutine cancellation is rethrown so the caller's scope stops. Every other
            // Throwable, including decode errors, is logged and reported as null.
            if (t is CancellationException) throw t
            SeldaroLogger.e("PreOrderNetwork", "updatePreOrderStatus failed", t)
            onResult(null)
        }
    }
}
