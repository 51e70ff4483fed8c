package com.seldaro.commerce.feature.preorder.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.preorder.network.PreOrderResponse
import com.seldaro.core.feature.preorder.network.RetrievePreOrderRequest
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
import kotlinx.serialization.builtins.nullable

/**
 * REST network layer for Pre-order operations, built on [BaseNetwork]
 * and its shared decoder.
 */
@StabilityInferred(parameters = 0)
class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {



    /**
     * Asks the backend whether the requested product is currently
     * pre-orderable, and what it costs.
     *
     * Never throws (except on cancellation) — any network/decoding failure,
     * a blank body or a non-success HTTP status invokes [onResult] with
     * `null`.
     */
    override suspend fun retrievePreOrder(
        request: RetrievePreOrderRequest,
        onResult: (PreOrderResponse?) -> Unit,
    ) {
        val url: String =
            SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/v1/preorders",
                "/retrieve",
            )
        try {
            // Each call gets its own key, so two calls never share one.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse =
                seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            val raw = response.bodyAsText()
            // This check runs before the status check, so a failing response with an empty body is
            // logged as blank rather than with its HTTP code.
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "retrievePreOrder: blank response body from $url")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "retrievePreOrder: response received, ${raw.length} bytes")

            // Bodies of non-success responses are never decoded, so they never reach onResult.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrievePreOrder: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer turns a literal JSON null body into a null result instead of
            // an exception. Malformed JSON still falls into the catch below.
            val parsed = getDecoder().decodeFromString(PreOrderResponse.serializer().nullable, raw)
            onResult(parsed)
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine actually stops instead of turning into a
            // null result. Every other failure reports null.
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "retrievePreOrder failed", t)
            onResult(null)
        }
    }

    companion object {
        private const val TAG = "PreOrderNetwork"
    }
}
