package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.variant.network.BulkCreateProductVariantRequest
import com.seldaro.core.feature.variant.network.BulkCreateProductVariantResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import java.util.concurrent.CancellationException

class ProductVariantNetwork : IProductVariantNetwork {

    val json: Json = AppJson.json

    /**
     * onResult is called exactly once on every path except cancellation, with null standing for
     * any failure.
     */
    override suspend fun bulkCreateVariants(
        request: BulkCreateProductVariantRequest,
        onResult: (BulkCreateProductVariantResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/variant/",
            "BULK_CREATE_VARIANT"
        )
        try {
            // The key is created once per call, before the post.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // The blank check runs before the status check, so an empty error response is logged
            // as blank, not by its HTTP code.
            if (body.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "bulkCreateVariants: blank response body")
                onResult(null); return
            }
            SeldaroLogger.d("ProductVariantNetwork", "bulkCreateVariants: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "bulkCreateVariants: HTTP ${response.status.value}")
                onResult(null); return
            }
            // Decoding to a nullable type lets a literal JSON null yield a null result; malformed
            // JSON throws and is reported as null below.
            val result = json.decodeFromString<BulkCreateProductVariantResponse?>(body)
            onResult(result)
        } catch (e: Throwable) {
            // Cancellation must propagate; every other failure is reported as a null result
            if (e is CancellationException) throw e
            SeldaroLogger.e("ProductVariantNetwork", "bulkCreateVariants failed: ${e.message}", e)
            onResult(null)
        }
    }
}
