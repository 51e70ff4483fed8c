package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.variant.network.DeleteProductVariantRequest
import com.seldaro.core.feature.variant.network.DeleteProductVariantResponse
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

/**
 * Network access for product variants. Deleting a variant reports the decoded
 * response, or null on failure, to the caller.
 */
class ProductVariantNetwork : IProductVariantNetwork {

    val json: Json = AppJson.json

    /**
     * On every other path onResult is called exactly once, with null for any failure.
     */
    override suspend fun deleteVariant(
        request: DeleteProductVariantRequest,
        onResult: (DeleteProductVariantResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/variant/", "DELETE_VARIANT")
        try {
            // A new key is generated on each call to deleteVariant.
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val responseBody = response.bodyAsText()
            // The blank-body check runs before the status check, so a blank error response is
            // logged as blank, not by its HTTP code.
            if (responseBody.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "deleteVariant: blank response body")
                onResult(null)
                return
            }

            SeldaroLogger.d("ProductVariantNetwork", "deleteVariant: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    "ProductVariantNetwork",
                    "deleteVariant: HTTP ${response.status.value}"
                )
                onResult(null)
                return
            }

            // A nullable target type lets a literal JSON null body decode to a null result.
            val result = json.decodeFromString<DeleteProductVariantResponse?>(responseBody)
            onResult(result)
        } catch (throwable: Throwable) {
            // Cancellation is rethrown so the coroutine stops as cancelled; in that case onResult
            // is never called.
            if (throwable is CancellationException) throw throwable
            SeldaroLogger.e("ProductVariantNetwork", "deleteVariant failed: ${throwable.message}", throwable)
            onResult(null)
        }
    }
}
