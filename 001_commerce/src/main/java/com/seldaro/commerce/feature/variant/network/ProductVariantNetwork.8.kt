package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.variant.network.UpdateVariantGroupRequest
import com.seldaro.core.feature.variant.network.UpdateVariantGroupResponse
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
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

class ProductVariantNetwork : IProductVariantNetwork {

    val json: Json = AppJson.json

    /**
     * Failures reach the caller as onResult(null), not as exceptions; cancellation rethrows
     * without calling onResult.
     */
    override suspend fun updateGroup(
        request: UpdateVariantGroupRequest,
        onResult: (UpdateVariantGroupResponse?) -> Unit
    ) {
        val api = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variantGroup/", "UPDATE_VARIANT_GROUP")
        try {
            // A new key is drawn on every call, so calling updateGroup again counts as a separate
            // request, not a repeat of this one.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(api) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            // Checked before the status, so a blank body yields null on any status.
            if (bodyText.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "updateGroup: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductVariantNetwork", "updateGroup: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "updateGroup: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer turns a literal JSON null body into null; malformed JSON
            // throws and is caught below.
            onResult(json.decodeFromString(UpdateVariantGroupResponse.serializer().nullable, bodyText))
        } catch (e: Throwable) {
            // Cancellation must propagate so the coroutine stops.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ProductVariantNetwork", "updateGroup failed: ${e.message}", e)
            onResult(null)
        }
    }
}
