package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.variant.network.CreateVariantGroupRequest
import com.seldaro.core.feature.variant.network.CreateVariantGroupResponse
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
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

/**
 * Network implementation of [IProductVariantNetwork].
 */
class ProductVariantNetwork : IProductVariantNetwork {

    val json: Json = AppJson.json

    // Posts a new variant group and passes the decoded response, or null on any failure, to onResult.
    override suspend fun createGroup(
        request: CreateVariantGroupRequest,
        onResult: (CreateVariantGroupResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared.getRestApiEndPointFor(
            "/api/inventory/variantGroup/",
            "CREATE_VARIANT_GROUP"
        )
        try {
            // Each call draws its own key, so two separate calls never share one.
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = response.bodyAsText()
            // This check runs before the status check, so a blank error response is logged as
            // blank and its HTTP status is never logged.
            if (text.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "createGroup: blank response body")
                onResult(null); return
            }
            SeldaroLogger.d("ProductVariantNetwork", "createGroup: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "createGroup: HTTP ${response.status.value}")
                onResult(null); return
            }
            // The nullable serializer turns a literal JSON null body into a null result instead of
            // an exception.
            val parsed = json.decodeFromString(
                CreateVariantGroupResponse.serializer().nullable, text
            )
            onResult(parsed)
        } catch (ce: CancellationException) {
            // Cancellation must propagate to the caller. Without this rethrow, the Throwable catch
            // below would swallow it and report a cancelled call as a failure.
            throw ce
        } catch (t: Throwable) {
            // Transport and decoding errors both end here as a null result.
            SeldaroLogger.e("ProductVariantNetwork", "createGroup failed: ${t.message}", t)
            onResult(null)
        }
    }

}
