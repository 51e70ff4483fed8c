package com.seldaro.commerce.feature.marketplace.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.feature.marketplace.model.CheckoutRequest
import com.seldaro.core.feature.marketplace.model.MarketplaceOrder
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

// clearCart and checkout run their HTTP requests on a background scope
// and report the outcome through a callback.
@StabilityInferred(parameters = 0)
class MarketplaceNetwork : IMarketplaceNetwork {

    private val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed request from cancelling the scope, so later calls can still
     * launch. onResult runs on a Dispatchers.Default thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("MarketplaceNetwork"),
    )

    override fun clearCart(onResult: (Boolean) -> Unit) {
        scope.launch {
            try {
                val resp = seldaroClient.request {
                    method = HttpMethod.Delete
                    url(this@MarketplaceNetwork.url("cart/clear"))
                }
                // Only a 2xx status counts as cleared. Any other status, or a thrown error,
                // reports false.
                if (resp.status.value in 200..299) {
                    SeldaroLogger.d("MarketplaceNetwork", "clearCart: success")
                    onResult(true)
                } else {
                    SeldaroLogger.e("MarketplaceNetwork", "clearCart: unexpected status ${resp.status.value}")
                    onResult(false)
                }
            } catch (ce: CancellationException) {
                // Rethrown so cancellation ends the coroutine instead of being logged as a failure
                // and reported through onResult.
                throw ce
            } catch (e: Throwable) {
                SeldaroLogger.e("MarketplaceNetwork", "clearCart failed: ${e.message}", e)
                onResult(false)
            }
        }
    }

    override fun checkout(request: CheckoutRequest, onResult: (MarketplaceOrder?) -> Unit) {
        scope.launch {
            try {
                // A new key is made on every checkout call, so two separate calls carry different
                // keys.
                val idempotencyKey = IdempotencyKey.fresh()
                val resp = seldaroClient.request {
                    method = HttpMethod.Post
                    url(this@MarketplaceNetwork.url("checkout"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(CheckoutRequest.serializer(), request))
                }
                val body = resp.bodyAsText()
                // Blank is checked before status, so an error status with an empty body is logged
                // as a blank response.
                if (body.isBlank()) {
                    SeldaroLogger.e("MarketplaceNetwork", "checkout: blank response")
                    onResult(null)
                    return@launch
                }
                if (!resp.status.isSuccess()) {
                    SeldaroLogger.e("MarketplaceNetwork", "checkout: HTTP ${resp.status.value}")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("MarketplaceNetwork", "checkout: success")
                // With the nullable serializer, a literal null body gives a null order. A body
                // that fails to decode is caught below and also gives null.
                onResult(json.decodeFromString(MarketplaceOrder.serializer().nullable, body))
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                SeldaroLogger.e("MarketplaceNetwork", "checkout failed: ${e.message}", e)
                onResult(null)
            }
        }
    }
}
