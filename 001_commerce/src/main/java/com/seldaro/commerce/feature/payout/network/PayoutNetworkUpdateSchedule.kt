/*
 * Sends a payout schedule update as a JSON POST to a configured REST endpoint and hands the
 * decoded response, or null on a blank body, HTTP error or exception, to the caller's callback.
 * Coroutine cancellation is rethrown without calling the callback.
 */
package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.payout.network.PayoutScheduleActionResponse
import com.seldaro.core.feature.payout.network.UpdatePayoutScheduleRequest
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

internal suspend fun PayoutNetwork.updateSchedule(
    request: UpdatePayoutScheduleRequest,
    onResult: (PayoutScheduleActionResponse?) -> Unit
) {
    val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/payout/schedule/", "UPDATE_PAYOUT_SCHEDULE")

    try {
        val idempotency = IdempotencyKey.fresh()
        val response = seldaroClient.post(url) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotency)
            setBody(request)
        }

        val text = response.bodyAsText()
        // The blank body is checked before the status, so a blank error response is logged as
        // blank rather than with its HTTP code.
        if (text.isBlank()) {
            SeldaroLogger.e("PayoutNetwork", "updateSchedule: blank response")
            onResult(null)
            return
        }

        SeldaroLogger.d("PayoutNetwork", "updateSchedule: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("PayoutNetwork", "updateSchedule: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // If the text fails to decode, the exception goes to the catch below, which reports null.
        onResult(json.decodeFromString<PayoutScheduleActionResponse?>(text))
    } catch (cause: Throwable) {
        // Cancellation is rethrown so the coroutine stops normally instead of turning into a null
        // result.
        if (cause is CancellationException) throw cause
        SeldaroLogger.e("PayoutNetwork", "updateSchedule failed: ${cause.message}", cause)
        onResult(null)
    }
}
