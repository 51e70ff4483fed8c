package com.seldaro.commerce.feature.marketplace.network

import com.seldaro.core.feature.marketplace.model.MarketplaceOrder
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * [IMarketplaceNetwork] over the Ktor REST layer (`seldaro-core` `SeldaroClient`).
 * Each operation launches a coroutine on [scope] and reports via its `onResult` callback,
 * passing `null` on a blank response, a non-success HTTP status or any failure.
 */
public class MarketplaceNetwork : IMarketplaceNetwork {

    private val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed request from cancelling the others. onResult runs on a
     * Dispatchers.Default thread, not the caller's.
     */
    private val scope: CoroutineScope =

        CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("MarketplaceNetwork"))

    override fun getOrders(onResult: (List<MarketplaceOrder>?) -> Unit) {
        scope.launch {
            // Cancellation is rethrown so the scope can stop the coroutine. Any other failure,
            // including a decode error, is logged and reported as null.
            try {
                val response = seldaroClient.get(url("orders"))
                val body = response.bodyAsText()
                // The body is checked before the status, so an error response with an empty body
                // is logged as blank, not by its HTTP code.
                if (body.isBlank()) { SeldaroLogger.e(TAG, "getOrders: blank response"); onResult(null); return@launch }

                SeldaroLogger.d(TAG, "getOrders: success")
                // A JSON `null` body decodes to null through the nullable serializer, the same
                // value as a failure.
                onResult(if (response.status.isSuccess()) json.decodeFromString(ListSerializer(MarketplaceOrder.serializer()).nullable, body) else { SeldaroLogger.e(TAG, "getOrders: HTTP ${response.status.value}"); null })
            } catch (t: Throwable) { if (t is CancellationException) throw t; SeldaroLogger.e(TAG, "getOrders failed: ${t.message}", t); onResult(null) }
        }
    }

    override fun getOrderDetail(orderId: String, onResult: (MarketplaceOrder?) -> Unit) {
        scope.launch {
            try {
                val response = seldaroClient.get(url("orders", orderId))
                val body = response.bodyAsText()
                if (body.isBlank()) { SeldaroLogger.e(TAG, "getOrderDetail: blank response"); onResult(null); return@launch }

                SeldaroLogger.d(TAG, "getOrderDetail: success")
                onResult(if (response.status.isSuccess()) json.decodeFromString(MarketplaceOrder.serializer().nullable, body) else { SeldaroLogger.e(TAG, "getOrderDetail: HTTP ${response.status.value}"); null })
            } catch (t: Throwable) { if (t is CancellationException) throw t; SeldaroLogger.e(TAG, "getOrderDetail failed: ${t.message}", t); onResult(null) }
        }
    }

    companion object {
        private const val TAG = "MarketplaceNetwork"

    }

}
