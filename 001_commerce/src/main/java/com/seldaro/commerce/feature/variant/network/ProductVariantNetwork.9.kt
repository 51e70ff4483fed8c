package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.variant.network.DeleteVariantGroupRequest
import com.seldaro.core.feature.variant.network.DeleteVariantGroupResponse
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
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

class ProductVariantNetwork : IProductVariantNetwork {

    companion object {
        private const val API_KEY = "/api/inventory/variantGroup/"
        private const val TAG = "ProductVariantNetwork"
    }

    val json: Json = AppJson.json

    /**
     * Calls onResult exactly once with a response or null, except on cancellation, where it is
     * never called.
     */
    override suspend fun deleteGroup(
        request: DeleteVariantGroupRequest,
        onResult: (DeleteVariantGroupResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            API_KEY,
            "DELETE_VARIANT_GROUP"
        )

        try {
            // A new idempotency key is generated for each delete call.
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val rawBody = response.bodyAsText()
            // The blank check runs before the status check, so an empty body gives null whatever
            // the status, and decoding never sees an empty string.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "deleteGroup: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "deleteGroup: success")

            if (!response.status.isSuccess()) {
                // A non-2xx body is not decoded as the expected DTO.
                SeldaroLogger.e(TAG, "deleteGroup: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable target lets a literal JSON null body decode to null instead of
            // throwing.
            onResult(json.decodeFromString<DeleteVariantGroupResponse?>(rawBody))
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine stops instead of reporting it as an
            // ordinary failure.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "deleteGroup failed: ${e.message}", e)
            onResult(null)
        }
    }
}
