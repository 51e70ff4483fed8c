package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.product.network.DeleteProductRequest
import com.seldaro.core.feature.product.network.DeleteProductResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class ProductNetwork : IProductNetwork {
    val json: Json = AppJson.json

    /**
     * Every failure is reported through onResult(null); cancellation is rethrown instead.
     */
    override suspend fun delete(request: DeleteProductRequest, onResult: (DeleteProductResponse?) -> Unit) {
        val apiEndpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/product/", "DELETE_PRODUCT")
        try {
            // A new key is made on each call, so two delete calls are never treated as one
            // request.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                url(apiEndpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseAsString: String = response.bodyAsText()
            // A blank body reports null whatever the status code, so this check runs before the
            // status is looked at.
            if (responseAsString.isBlank()) {
                SeldaroLogger.e("ProductNetwork", "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductNetwork", "delete: success")
            // A non-2xx reply with a body also yields null; its payload is never decoded.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoding as a nullable type lets a literal JSON null body reach onResult as null;
            // malformed JSON throws and is reported as null by the catch below.
            val deleteProductResponse: DeleteProductResponse? = json.decodeFromString<DeleteProductResponse?>(responseAsString)
            onResult(deleteProductResponse)
        } catch (t: Throwable) {
            // Cancellation must propagate to the caller instead of being reported as a failure
            if (t is CancellationException) {
                throw t
            }
            SeldaroLogger.e("ProductNetwork", "delete failed: ${t.message}", t)
            onResult(null)
        }
    }

}
