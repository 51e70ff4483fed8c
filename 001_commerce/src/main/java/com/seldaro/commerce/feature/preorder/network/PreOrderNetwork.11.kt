package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.preorder.network.BackorderConfigListResponse
import com.seldaro.core.feature.preorder.network.ListBackorderConfigsRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.nullable
import java.util.concurrent.CancellationException

class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {

    /**
     * onResult is called once per call, with null on a blank body, a non-2xx status, a decode
     * failure or any other error; only cancellation skips it.
     */
    override suspend fun listBackorderConfigs(
        request: ListBackorderConfigsRequest,
        onResult: (BackorderConfigListResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/config/list")
        try {
            // A new key is made on every call, so two calls never share one.
            val key = IdempotencyKey.fresh()

            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }

            val text = response.bodyAsText()
            // This runs before the status check, so an error response with an empty body is logged
            // as blank, not by its HTTP code.
            if (text.isBlank()) {
                SeldaroLogger.e("PreOrderNetwork", "listBackorderConfigs: blank response body from $url")
                onResult(null)
                return
            }

            SeldaroLogger.d("PreOrderNetwork", "listBackorderConfigs: response received, ${text.length} bytes")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PreOrderNetwork", "listBackorderConfigs: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // A JSON null body decodes to a null result.
            onResult(getDecoder().decodeFromString(BackorderConfigListResponse.serializer().nullable, text))
        } catch (ex: Throwable) {
            // Rethrown so coroutine cancellation propagates; onResult is not called then.
            if (ex is CancellationException) throw ex
            SeldaroLogger.e("PreOrderNetwork", "listBackorderConfigs failed", ex)
            onResult(null)
        }
    }

}
