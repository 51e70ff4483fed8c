package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.preorder.network.FulfillPreOrderRequest
import com.seldaro.core.feature.preorder.network.PreOrderResponse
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

class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {

    // Builds and sends the fulfil request, reads the reply body, and hands the
    // decoded response, or null on failure, to the callback.
    override suspend fun fulfillPreOrder(
        request: FulfillPreOrderRequest,
        onResult: (PreOrderResponse?) -> Unit
    ) {
        val seldaroConfig = SeldaroConfig.shared()
        val apiRoute = seldaroConfig.getRestApiEndPointFor("/api/v1/preorders", "/fulfill")

        try {
            // Each call sends its own key.
            val idempotencyKey = IdempotencyKey.fresh()

            val httpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val responseBody = httpResponse.bodyAsText()

            // This check runs before the status check, so an empty error reply is logged as blank,
            // not by its HTTP status.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(
                    tag = "PreOrderNetwork",
                    message = "fulfillPreOrder: blank response body from $apiRoute"
                )
                onResult(null)
                return
            }

            SeldaroLogger.d(
                tag = "PreOrderNetwork",
                message = "fulfillPreOrder: response received, ${responseBody.length} bytes"
            )

            // Non-2xx bodies are never decoded.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(
                    tag = "PreOrderNetwork",
                    message = "fulfillPreOrder: HTTP ${httpResponse.status.value}"
                )
                onResult(null)
                return
            }

            // The nullable serializer lets a JSON null body reach the callback as null; malformed
            // JSON throws and also ends as null.
            onResult(
                decoder.decodeFromString(
                    PreOrderResponse.serializer().nullable,
                    responseBody
                )
            )
        } catch (throwable: Throwable) {
            // Cancellation must propagate so the coroutine actually stops; catching it like other
            // errors would hide it and report a null result instead.
            if (throwable is CancellationException) throw throwable
            SeldaroLogger.e(
                tag = "PreOrderNetwork",
                message = "fulfillPreOrder failed",
                throwable = throwable
            )
            onResult(null)
        }
    }
}
