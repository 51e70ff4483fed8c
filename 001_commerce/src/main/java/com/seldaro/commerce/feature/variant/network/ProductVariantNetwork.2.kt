package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.variant.network.CreateProductVariantRequest
import com.seldaro.core.feature.variant.network.CreateProductVariantResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class ProductVariantNetwork : IProductVariantNetwork {

    val json: Json = AppJson.json

    /**
     * onResult is called exactly once on every path, with null on any failure, except when the
     * coroutine is cancelled.
     */
    override suspend fun createVariant(
        request: CreateProductVariantRequest,
        onResult: (CreateProductVariantResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/variant/", "CREATE_VARIANT")

        try {
            // A new key is made on each call, so calling createVariant again never reuses an
            // earlier key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = getSeldaroClient().post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val body = response.bodyAsText()

            // Checked before the status, so a blank error response logs as blank.
            if (body.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "createVariant: blank response body")
                onResult(null)
                return
            }

            SeldaroLogger.d("ProductVariantNetwork", "createVariant: success")

            if (response.status.isSuccess()) {
                // A JSON null body yields null, and malformed JSON throws into the catch below.
                onResult(json.decodeFromString<CreateProductVariantResponse?>(body))
            } else {
                SeldaroLogger.e("ProductVariantNetwork", "createVariant: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (e: Throwable) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a failed
            // create.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ProductVariantNetwork", "createVariant failed: ${e.message}", e)
            onResult(null)
        }
    }

}
