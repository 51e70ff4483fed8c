package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.storefront.model.ProductListItem
import com.seldaro.core.feature.storefront.model.StoreListItem
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class StorefrontNetwork : IStorefrontNetwork {
    companion object {
        fun shared(): StorefrontNetwork {
            return KoinPlatform.getKoin().get()
        }

        private const val TAG = "StorefrontNetwork"
    }

    private val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed request from cancelling the others. Exceptions thrown from
     * onResult reach the logging handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
                SeldaroScope.loggingExceptionHandler(
                    TAG
                )
    )

    /** Builds the full storefront REST URL. */
    private fun url(vararg segments: String): String {
        val api = SeldaroConfig.shared()
        // The segments are joined under the storefront base, e.g. ("stores", "42", "products")
        // gives "stores/42/products".
        return api.getRestApiEndPointFor("/api/public/storefront/", segments.joinToString("/"))
    }

    /** Runs [request] on [scope], decodes the response body with [decode] and passes the result to [onResult]. */
    private fun <T> fetch(
        method: String,
        onResult: (T?) -> Unit,
        decode: (String) -> T?,
        request: suspend () -> HttpResponse,
    ) {
        scope.launch {
            val result = try {
                decode(request().bodyAsText())
            } catch (e: Exception) {
                // Every failure, whether network, HTTP body read or JSON decode, becomes null, so
                // callers cannot tell an error from a missing result.
                null
            }
            // Runs on a Dispatchers.Default thread, not the main thread. Callers must switch
            // threads before touching UI state.
            onResult(result)
        }
    }

    // ── Public storefront API ─────────────────────────────────────────────

    override fun listStores(onResult: (List<StoreListItem>?) -> Unit) {
        fetch("listStores", onResult, { body -> json.decodeFromString<List<StoreListItem>>(body) }) {
            seldaroClient.get(url("stores"))
        }
    }

    override fun getStoreDetail(storeId: String, onResult: (StoreListItem?) -> Unit) {
        fetch("getStoreDetail", onResult, { body -> json.decodeFromString<StoreListItem>(body) }) {
            seldaroClient.get(url("stores", storeId))
        }
    }

    override fun getStoreProducts(storeId: String, onResult: (List<ProductListItem>?) -> Unit) {
        fetch("getStoreProducts", onResult, { body -> json.decodeFromString<List<ProductListItem>>(body) }) {
            seldaroClient.get(url("stores", storeId, "products"))
        }
    }

}
