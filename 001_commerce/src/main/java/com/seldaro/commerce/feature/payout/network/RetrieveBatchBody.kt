/*
 * Posts a payout batch retrieval request as JSON to the configured REST endpoint and hands the
 * decoded reply to the onResult callback. A blank body, a non-success HTTP status or any thrown
 * error leads to onResult(null). Cancellation is rethrown instead of being reported.
 */
package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.payout.network.PayoutBatchActionResponse
import com.seldaro.core.feature.payout.network.RetrievePayoutBatchRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.builtins.nullable

internal suspend fun PayoutNetwork.retrieveBatchBody(
    request: RetrievePayoutBatchRequest,
    onResult: (PayoutBatchActionResponse?) -> Unit,
) {
    val url = SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/payout/batch/", "RETRIEVE_PAYOUT_BATCH")
    try {
        // A new key is generated on each invocation, so separate calls to this function do not
        // share an idempotency key.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(url) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }

        val body = response.bodyAsText()
        // A blank body yields null before the status is checked, whatever the HTTP status.
        if (body.isBlank()) {
            SeldaroLogger.e("PayoutNetwork", "retrieveBatch: blank response")
            onResult(null); return
        }
        SeldaroLogger.d("PayoutNetwork", "retrieveBatch: success")

        if (!response.status.isSuccess()) {
            SeldaroLogger.e("PayoutNetwork", "retrieveBatch: HTTP ${response.status.value}")
            onResult(null); return
        }
        val decoded: PayoutBatchActionResponse? =
            json.decodeFromString(PayoutBatchActionResponse.serializer().nullable, body)
        onResult(decoded)
    } catch (t: Throwable) {
        // Rethrowing cancellation lets the coroutine's cancellation propagate without onResult
        // being called.
        if (t is CancellationException) throw t
        SeldaroLogger.e("PayoutNetwork", "retrieveBatch failed: ${t.message}", t)
        onResult(null)
    }
}
