package com.seldaro.commerce.feature.marketplace.network

import com.seldaro.core.feature.marketplace.model.CartSummary
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

class MarketplaceNetwork : IMarketplaceNetwork {

    private val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed request from cancelling the others launched on this scope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("MarketplaceNetwork"),
    )

    /**
     * Reports through onResult instead of returning. The callback runs on a Dispatchers.Default
     * thread, not the caller's, and gets null for a blank body, a non-2xx status or any thrown
     * error.
     */
    override fun updateCartItem(
        request: UpdateCartItemRequest,
        onResult: (CartSummary?) -> Unit,
    ) {
        scope.launch {
            try {
                // A new key is made on every call, so repeated calls are never deduplicated
                // against each other.
                val idempotencyKey = IdempotencyKey.fresh()
                val url = url("cart/update")

                val response = seldaroClient.request {
                    method = HttpMethod.Put
                    url(url)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(UpdateCartItemRequest.serializer(), request))
                }
                val body = response.bodyAsText()

                // Checked before the status, so a blank error response is logged as blank and its
                // HTTP code is not logged.
                if (body.isBlank()) {
                    SeldaroLogger.e("MarketplaceNetwork", "updateCartItem: blank response")
                    onResult(null)
                    return@launch
                }

                SeldaroLogger.d("MarketplaceNetwork", "updateCartItem: success")

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("MarketplaceNetwork", "updateCartItem: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                // The nullable serializer lets a literal JSON null body decode to null instead of
                // throwing.
                val dto: CartSummary? = json.decodeFromString(CartSummary.serializer().nullable, body)
                onResult(dto)
            } catch (t: Throwable) {
                // Cancellation is rethrown so the coroutine stops instead of being reported as a
                // failed request.
                if (t is CancellationException) throw t
                SeldaroLogger.e("MarketplaceNetwork", "updateCartItem failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    override fun removeFromCart(
        productId: String,
        onResult: (CartSummary?) -> Unit,
    ) {
        scope.launch {
            try {
                val url = url("cart/remove", productId)

                val response = seldaroClient.request {
                    method = HttpMethod.Delete
                    url(url)
                }
                val body = response.bodyAsText()

                if (body.isBlank()) {
                    SeldaroLogger.e("MarketplaceNetwork", "removeFromCart: blank response")
                    onResult(null)
                    return@launch
                }

                SeldaroLogger.d("MarketplaceNetwork", "removeFromCart: success")

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("MarketplaceNetwork", "removeFromCart: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                val dto: CartSummary? = json.decodeFromString(CartSummary.serializer().nullable, body)
                onResult(dto)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                SeldaroLogger.e("MarketplaceNetwork", "removeFromCart failed: ${t.message}", t)
                onResult(null)
            }
        }
    }
}
