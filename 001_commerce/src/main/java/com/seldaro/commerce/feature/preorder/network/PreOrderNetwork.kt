package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.preorder.network.CreatePreOrderRequest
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

// Thin network wrapper around the `/api/v1/preorders` endpoints. Failures are logged
// through [SeldaroLogger] and reported to the caller as a null result.
class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {

    override suspend fun createPreOrder(
        request: CreatePreOrderRequest,
        onResult: (PreOrderResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/create")
        try {
            // The key is generated once per call, so calling createPreOrder again sends a
            // different key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyString = response.bodyAsText()
            // A blank body is checked before the status, so an empty error response is logged as
            // blank rather than by its HTTP code.
            if (bodyString.isBlank()) {
                SeldaroLogger.e(TAG, "createPreOrder: blank response body from $url")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "createPreOrder: response received, ${bodyString.length} bytes")
            if (response.status.isSuccess()) {
                // The nullable serializer turns a literal JSON null body into a null result
                // instead of a decoding exception.
                onResult(decoder.decodeFromString(PreOrderResponse.serializer().nullable, bodyString))
            } else {
                SeldaroLogger.e(TAG, "createPreOrder: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (t: Throwable) {
            // Cancellation must propagate to the calling coroutine.
            if (t is CancellationException) throw t
            // Decoding errors from malformed JSON also land here and reach the caller as null.
            SeldaroLogger.e(TAG, "createPreOrder failed", t)
            onResult(null)
        }
    }

    companion object {
        private const val TAG = "PreOrderNetwork"
    }
}
