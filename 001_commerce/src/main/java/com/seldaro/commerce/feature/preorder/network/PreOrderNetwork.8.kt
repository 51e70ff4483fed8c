package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.preorder.network.BackorderConfigResponse
import com.seldaro.core.feature.preorder.network.CreateBackorderConfigRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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

class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {

    override suspend fun createBackorderConfig(
        request: CreateBackorderConfigRequest,
        onResult: (BackorderConfigResponse?) -> Unit
    ) {
        val apiPath = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/config/create")
        try {
            // A new key per call, so each invocation counts as a distinct request.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(apiPath) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val raw = response.bodyAsText()
            // The blank check runs before the status check, so an empty error response is logged
            // as blank rather than by HTTP code.
            if (raw.isBlank()) {
                SeldaroLogger.e("PreOrderNetwork", "createBackorderConfig: blank response body from $apiPath")
                onResult(null)
                return
            }
            SeldaroLogger.d("PreOrderNetwork", "createBackorderConfig: response received, ${raw.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PreOrderNetwork", "createBackorderConfig: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer turns a JSON null body into a null result instead of a
            // decode exception.
            onResult(decoder.decodeFromString(BackorderConfigResponse.serializer().nullable, raw))
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine stops; without this, catching Throwable
            // would swallow it and report null.
            if (t is CancellationException) throw t
            SeldaroLogger.e("PreOrderNetwork", "createBackorderConfig failed", t)
            onResult(null)
        }
    }

}
