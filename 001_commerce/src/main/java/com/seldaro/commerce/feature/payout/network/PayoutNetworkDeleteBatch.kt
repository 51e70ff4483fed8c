/*
 * Sends a payout batch deletion request as a JSON POST to a configured REST route and reports the
 * outcome through a callback instead of a return value. The route is resolved first. A fresh
 * idempotency key is then attached to each call. The body is read as text before the status is
 * checked, so a blank body is reported ahead of an HTTP error.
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
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

/**
 * Body of [PayoutNetwork.deleteBatch]. Delivers the parsed response via
 * [onResult], or null on a blank body, a non-2xx status or any other
 * failure; cancellation is rethrown.
 */
internal suspend fun PayoutNetwork.runDeleteBatch(
    batchInfo: RetrievePayoutBatchRequest,
    onResult: (PayoutBatchActionResponse?) -> Unit,
) {
    // This call sits outside the try, so anything it throws goes to the caller and onResult is not
    // invoked.
    val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/payout/batch/",
        "DELETE_PAYOUT_BATCH",
    )
    try {
        // Each invocation gets a new key, so calling this function again sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(apiRoute) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(batchInfo)
        }
        val payload = response.bodyAsText()
        if (payload.isBlank()) {
            SeldaroLogger.e("PayoutNetwork", "deleteBatch: blank response")
            onResult(null)
            return
        }
        SeldaroLogger.d("PayoutNetwork", "deleteBatch: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("PayoutNetwork", "deleteBatch: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer turns a JSON null literal into a null result rather than an
        // error. Malformed JSON lands in the catch below.
        onResult(json.decodeFromString(PayoutBatchActionResponse.serializer().nullable, payload))
    } catch (t: Throwable) {
        // Rethrowing keeps coroutine cancellation propagating instead of turning it into a null
        // result.
        if (t is CancellationException) throw t
        SeldaroLogger.e("PayoutNetwork", "deleteBatch failed: ${t.message}", t)
        onResult(null)
    }
}
