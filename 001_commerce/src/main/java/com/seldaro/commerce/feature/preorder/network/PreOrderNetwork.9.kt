package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.preorder.network.BackorderConfigResponse
import com.seldaro.core.feature.preorder.network.RetrieveBackorderConfigRequest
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
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.decodeFromString

class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {

    companion object {
        private const val TAG = "PreOrderNetwork"
    }

    /**
     * onResult runs exactly once on every path except cancellation. Null stands for any failure:
     * thrown error, blank body, non-success status, or a body that decodes to null.
     */
    override suspend fun retrieveBackorderConfig(
        request: RetrieveBackorderConfigRequest,
        onResult: (BackorderConfigResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/v1/preorders", "/config/retrieve")

        try {
            // A new key is made on each call, so calling this method again sends a distinct
            // request.
            val requestIdempotencyKey = IdempotencyKey.fresh()

            val httpResponse: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestIdempotencyKey)
                setBody(request)
            }

            val rawBody = httpResponse.bodyAsText()
            // This check runs before the status check, so a blank error response is logged as
            // blank rather than by its HTTP status.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "retrieveBackorderConfig: blank response body from $apiRoute")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "retrieveBackorderConfig: response received, ${rawBody.length} bytes")

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieveBackorderConfig: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }

            // The body may decode to null, which is passed on as-is.
            onResult(decoder.decodeFromString<BackorderConfigResponse?>(rawBody))

        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine stops as asked. Without this it would be
            // caught below and reported as an ordinary failure with null.
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "retrieveBackorderConfig failed", t)
            onResult(null)
        }
    }
}
