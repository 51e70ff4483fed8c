package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.variant.network.UpdateProductVariantRequest
import com.seldaro.core.feature.variant.network.UpdateProductVariantResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

class ProductVariantNetwork : IProductVariantNetwork {
    val json: Json = AppJson.json

    /**
     * onResult is called exactly once on every path except cancellation, with null for any
     * failure, blank body or non-2xx status.
     */
    override suspend fun updateVariant(
        request: UpdateProductVariantRequest,
        onResult: (UpdateProductVariantResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/variant/", "UPDATE_VARIANT")
        try {
            val idem = IdempotencyKey.fresh()
            val response: HttpResponse = getSeldaroClient().post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            // Blank bodies are rejected before the status check, so an empty error response also
            // ends here.
            if (bodyText.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "updateVariant: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductVariantNetwork", "updateVariant: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "updateVariant: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A body of JSON null decodes to null; malformed JSON throws and is caught below.
            onResult(json.decodeFromString<UpdateProductVariantResponse?>(bodyText))
        } catch (t: Throwable) {
            // Cancellation is rethrown rather than reported, so the coroutine stops and onResult
            // is not called; catching it below would turn a cancel into a null result.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ProductVariantNetwork", "updateVariant failed: ${t.message}", t)
            onResult(null)
        }
    }

}
