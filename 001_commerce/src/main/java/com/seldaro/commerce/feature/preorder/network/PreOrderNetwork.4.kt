package com.seldaro.commerce.feature.preorder.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.preorder.network.PreOrderResponse
import com.seldaro.core.feature.preorder.network.UpdatePreOrderRequest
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

@StabilityInferred(parameters = 0)
class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {

    override suspend fun updatePreOrder(
        request: UpdatePreOrderRequest,
        onResult: (PreOrderResponse?) -> Unit,
    ) {
        val api = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/v1/preorders",
            "/update",
        )
        // runCatching also catches CancellationException, so onFailure rethrows it to let
        // coroutine cancellation propagate. Any other error, whether network or decoding, ends in
        // onResult(null).
        runCatching {
            // Mutating call: a fresh Idempotency-Key is sent with the write.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(api) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val rawText = response.bodyAsText()
            // This is checked before the status, so an error response with an empty body is logged
            // as a blank body rather than by its HTTP code. Both cases report null.
            if (rawText.isBlank()) {
                SeldaroLogger.e("PreOrderNetwork", "updatePreOrder: blank response body from $api")
                onResult(null)
                return@runCatching
            }
            SeldaroLogger.d("PreOrderNetwork", "updatePreOrder: response received, ${rawText.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PreOrderNetwork", "updatePreOrder: HTTP ${response.status.value}")
                onResult(null)
                return@runCatching
            }
            // The nullable serializer lets a literal JSON null body decode to null instead of
            // throwing.
            val parsed = decoder.decodeFromString(
                PreOrderResponse.serializer().nullable,
                rawText,
            )
            onResult(parsed)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            SeldaroLogger.e("PreOrderNetwork", "updatePreOrder failed", error)
            onResult(null)
        }
    }
}
