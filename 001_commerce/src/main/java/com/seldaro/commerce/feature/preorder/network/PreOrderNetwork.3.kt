package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.preorder.network.ListPreOrdersRequest
import com.seldaro.core.feature.preorder.network.PreOrderListResponse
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
import kotlinx.serialization.builtins.nullable
import java.util.concurrent.CancellationException

// listPreOrders posts the request with an idempotency key, reads the reply body, decodes it and
// hands the result, or null on failure, to the callback.
class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {

    override suspend fun listPreOrders(
        request: ListPreOrdersRequest,
        onResult: (PreOrderListResponse?) -> Unit
    ) {
        val apiURL =
            SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/list")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(apiURL) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseText = response.bodyAsText()
            // The blank check runs before the status check, so an error reply with an empty body
            // is logged as blank rather than by its status code.
            if (responseText.isBlank()) {
                SeldaroLogger.e("PreOrderNetwork", "listPreOrders: blank response body from $apiURL")
                onResult(null)
                return
            }
            SeldaroLogger.d(
                "PreOrderNetwork", "listPreOrders: response received, ${responseText.length} bytes"
            )
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PreOrderNetwork", "listPreOrders: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a JSON body of null decode without throwing; the
            // callback then gets null, as on any failure.
            onResult(
                getDecoder().decodeFromString(
                    PreOrderListResponse.serializer().nullable,
                    responseText
                )
            )
        } catch (cause: Throwable) {
            // Cancellation is rethrown so the coroutine actually stops; otherwise it would be
            // logged and reported to the callback as an ordinary failure.
            if (cause is CancellationException) throw cause
            SeldaroLogger.e("PreOrderNetwork", "listPreOrders failed", cause)
            onResult(null)
        }
    }

    companion object

}
