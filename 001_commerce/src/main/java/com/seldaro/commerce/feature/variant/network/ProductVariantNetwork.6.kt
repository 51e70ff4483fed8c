package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.variant.network.RetrieveVariantGroupRequest
import com.seldaro.core.feature.variant.network.RetrieveVariantGroupResponse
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
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

class ProductVariantNetwork : IProductVariantNetwork {

    companion object {
        private const val TAG = "ProductVariantNetwork"
    }

    val json: Json = AppJson.json

    // Posts the variant group request and passes the decoded result, or null on failure, to the callback.
    override suspend fun retrieveGroups(
        request: RetrieveVariantGroupRequest,
        onResult: (RetrieveVariantGroupResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/variantGroup/",
            "RETRIEVE_VARIANT_GROUP",
        )
        try {
            // A new key is made on every call, so two calls never share one.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // The blank check runs before the status check, so a blank error response is logged as
            // a blank body rather than by its HTTP status.
            if (body.isNullOrBlank()) {
                SeldaroLogger.e(TAG, "retrieveGroups: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieveGroups: HTTP ${response.status.value}")
                onResult(null); return
            }
            SeldaroLogger.d(TAG, "retrieveGroups: success")
            // The nullable serializer turns a literal JSON null body into a null result.
            onResult(json.decodeFromString(RetrieveVariantGroupResponse.serializer().nullable, body))
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine stops. Every other failure, including a
            // decoding error, reaches the callback as null.
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "retrieveGroups failed: ${t.message}", t)
            onResult(null)
        }
    }

}
