package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.blacklist.network.CreateBlacklistRequest
import com.seldaro.core.feature.product.network.BacklistProductResponse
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

class ProductNetwork : IProductNetwork {
    val json: Json = AppJson.json

    /**
     * Posts a blacklist request and passes the decoded response to [onResult],
     * or null when the body is blank, the status is not a success or the call fails.
     */
    override suspend fun blacklist(
        request: CreateBlacklistRequest,
        onResult: (BacklistProductResponse?) -> Unit,
    ) {
        try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "BLACKLIST_PRODUCT")
            // A new key is made on every call, so each blacklist attempt is a distinct request to
            // the server.
            val idempotencyKey = IdempotencyKey.fresh()
            val httpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text = httpResponse.bodyAsText()
            // A blank body is reported as null even when the status is a success.
            if (text.isBlank()) {
                SeldaroLogger.e("ProductNetwork", "blacklist: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductNetwork", "blacklist: success")
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("ProductNetwork", "blacklist: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer makes a literal JSON null body decode to null instead of
            // throwing.
            val decoded = json.decodeFromString(BacklistProductResponse.serializer().nullable, text)
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("ProductNetwork", "blacklist failed: ${e.message}", e)
            onResult(null)
        }
    }
}
