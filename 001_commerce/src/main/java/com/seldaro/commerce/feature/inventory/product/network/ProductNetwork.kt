package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class ProductNetwork : IProductNetwork {

    val json: Json = AppJson.json

    /**
     * onResult is called exactly once, with null on a blank body, a non-2xx status, a network
     * error or a decode failure.
     */
    override suspend fun retrieve(
        request: RetrieveProductRequest,
        onResult: (RetrieveProductResponse?) -> Unit,
    ) {
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/product/", "RETRIEVE_PRODUCT")
        try {
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                // Every call sends a new key.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val payload = response.bodyAsText()
            // A blank body is rejected before the status is checked, so an empty 2xx reply also
            // yields null.
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "retrieve: success")
            when (response.status.isSuccess()) {
                // A literal "null" payload decodes to a null response
                true -> onResult(
                    json.decodeFromString<RetrieveProductResponse?>(payload),
                )
                false -> {
                    SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                    onResult(null)
                }
            }
        } catch (error: Throwable) {
            // Cancellation is rethrown so the coroutine stops; catching it with the rest would
            // turn a cancelled call into a null result.
            if (error is CancellationException) throw error
            SeldaroLogger.e(TAG, "retrieve failed: ${error.message}", error)
            onResult(null)
        }
    }

    companion object {
        const val TAG = "ProductNetwork"
    }
}
