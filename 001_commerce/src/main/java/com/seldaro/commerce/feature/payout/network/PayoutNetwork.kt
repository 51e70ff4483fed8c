/*
 * Sends a seller's payout-account change to the backend as a JSON POST and reports the outcome
 * through a callback. updateAccount resolves the route from shared config, attaches a new
 * idempotency key, posts, and decodes the reply into PayoutAccountActionResponse. Blank bodies,
 * error statuses and thrown errors become null, while coroutine cancellation passes through.
 */
package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.payout.network.PayoutAccountActionResponse
import com.seldaro.core.feature.payout.network.UpdatePayoutAccountRequest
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
import kotlinx.serialization.json.Json

/**
 * Seller payout network layer.
 *
 * Handles:
 *  - POST /api/payout/account/ — add / update payout account
 *
 * Routes are resolved through [SeldaroConfig.getRestApiEndPointFor].
 */
class PayoutNetwork {

    /**
     * The default Json is strict, so a reply with undeclared fields fails to decode and ends in
     * the catch as null.
     */
    val json: Json = Json

    // ----------------------------------------------------------------
    // Update payout account  (POST)
    // API: /api/payout/account/
    // ----------------------------------------------------------------

    /**
     * Add or update the seller's payout account.
     *
     * Generates a fresh idempotency key per call.
     */
    suspend fun updateAccount(
        request:  UpdatePayoutAccountRequest,
        onResult: (PayoutAccountActionResponse?) -> Unit,
    ) {
        // Resolved outside the try, so an exception here reaches the caller, not the callback.
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/payout/account/",
            "UPDATE_PAYOUT_ACCOUNT",
        )
        try {
            // Fresh key per mutation.
            val key = IdempotencyKey.fresh()

            // The key is made inside each call, so repeating the call sends a different key.
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }

            val body = response.bodyAsText()
            // Checked before the status, so an error status with an empty body also lands here.
            if (body.isBlank()) {
                SeldaroLogger.e("PayoutNetwork", "updateAccount: blank response")
                onResult(null)
                return
            }
            SeldaroLogger.d("PayoutNetwork", "updateAccount: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PayoutNetwork", "updateAccount: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A body of JSON null decodes to null, the same result as failure.
            onResult(json.decodeFromString<PayoutAccountActionResponse?>(body))
        } catch (t: Throwable) {
            // Rethrowing keeps cancellation working instead of reporting it as null.
            if (t is CancellationException) throw t
            SeldaroLogger.e("PayoutNetwork", "updateAccount failed: ${t.message}", t)
            onResult(null)
        }
    }
}
