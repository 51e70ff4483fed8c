/*
 * Sends one payout-schedule deletion request and reports its outcome through the onResult callback
 * rather than a return value. run() resolves the endpoint from SeldaroConfig, POSTs the request as
 * JSON with a new idempotency key, and decodes the body with PayoutNetwork's json instance. A
 * blank body, a non-success status or a thrown error other than cancellation each yield null.
 */
package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.payout.network.PayoutScheduleActionResponse
import com.seldaro.core.feature.payout.network.RetrievePayoutScheduleRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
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
import kotlinx.serialization.decodeFromString

internal class DeleteScheduleJob(
    private val onResult: (PayoutScheduleActionResponse?) -> Unit,
    private val payoutNetwork: PayoutNetwork,
    private val request: RetrievePayoutScheduleRequest
) {
    suspend fun run() {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/payout/schedule/", "DELETE_PAYOUT_SCHEDULE")
        runCatching {
            // A new key is generated on every call to run(), so repeated calls do not share a key.
            val idempotencyKey: String = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val body: String = response.bodyAsText()
            // Blank is checked before the status, so an error response with an empty body is also
            // reported as null here.
            if (body.isBlank()) {
                SeldaroLogger.e("PayoutNetwork", "deleteSchedule: blank response")
                onResult(null)
                return
            }

            SeldaroLogger.d("PayoutNetwork", "deleteSchedule: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PayoutNetwork", "deleteSchedule: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Decoding errors are thrown inside runCatching and end in onFailure, which also
            // reports null.
            onResult((payoutNetwork.json.decodeFromString<PayoutScheduleActionResponse?>(body)))
        }.onFailure {
            // Cancellation must propagate to the coroutine instead of being reported as a failure
            if (it is CancellationException) throw it
            SeldaroLogger.e("PayoutNetwork", "deleteSchedule failed: ${it.message}", it)
            onResult(null)
        }
    }
}
