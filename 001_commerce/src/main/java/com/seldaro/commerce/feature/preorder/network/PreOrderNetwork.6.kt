package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.preorder.network.CancelPreOrderRequest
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

class PreOrderNetwork: BaseNetwork(), IPreOrderNetwork {

    // Posts a cancellation, decodes the reply and reports the result, or null on error.
    override suspend fun cancelPreOrder(
        request: CancelPreOrderRequest,
        onResult: (PreOrderResponse?) -> Unit,
    ) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/v1/preorders",
            "/cancel",
        )
        try {
            // Each call makes a new key, so repeating a call is not treated as the same request.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // The body is checked before the status, so a blank error reply is logged as blank
            // rather than by its HTTP code. Both cases report null.
            if (body.isBlank()) {
                SeldaroLogger.e(LOG_TAG, "cancelPreOrder: blank response body from $endPoint")
                onResult(null)
                return
            }
            SeldaroLogger.d(LOG_TAG, "cancelPreOrder: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(LOG_TAG, "cancelPreOrder: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A malformed body throws here and reaches the catch, which reports null.
            onResult(decoder.decodeFromString<PreOrderResponse?>(body))
        } catch (t: Throwable) {
            // Coroutine cancellation must propagate to the caller rather than be reported as a
            // null result, so it is rethrown before the catch-all handling.
            if (t is CancellationException) throw t
            SeldaroLogger.e(LOG_TAG, "cancelPreOrder failed", t)
            onResult(null)
        }
    }

    companion object {
        private const val LOG_TAG = "PreOrderNetwork"
    }
}
