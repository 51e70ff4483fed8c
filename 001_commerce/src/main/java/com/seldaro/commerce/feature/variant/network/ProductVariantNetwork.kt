package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.variant.network.RetrieveProductVariantRequest
import com.seldaro.core.feature.variant.network.RetrieveProductVariantResponse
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
import java.util.concurrent.CancellationException

class ProductVariantNetwork : IProductVariantNetwork {

    val json = AppJson.json

    /** Posts the variant request to `/api/inventory/variant/` and passes the decoded response. */
    override suspend fun retrieveVariants(
        request: RetrieveProductVariantRequest,
        onResult: (RetrieveProductVariantResponse?) -> Unit
    ) {
        val apiPath = "/api/inventory/variant/"
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor(apiPath, "RETRIEVE_VARIANT")

        try {
            // Idempotency-Key: a fresh key is sent with each call.
            val idempotencyKey = IdempotencyKey.fresh()
            
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)

                header("Idempotency-Key", idempotencyKey)

                setBody(request)
            }

            val responseText = response.bodyAsText()
            // Checked before the status, so a blank body yields null even on a 2xx, and the
            // decoder never gets an empty string.
            if (responseText.isBlank()) {
                SeldaroLogger.e(TAG, "retrieveVariants: blank response body")
                onResult(null)
                return
            }

            if (response.status.isSuccess()) {
                SeldaroLogger.d(TAG, "retrieveVariants: success")
                // The nullable serializer lets a literal "null" body decode to null instead of
                // throwing.
                val typedResponse = json
                    .decodeFromString(RetrieveProductVariantResponse.serializer().nullable, responseText)
                onResult(typedResponse)
            } else {
                SeldaroLogger.e(TAG, "retrieveVariants: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "retrieveVariants failed: ${e.message}", e)
            onResult(null)
        }
    }

    companion object {
        private const val TAG = "ProductVariantNetwork"
    }
}
