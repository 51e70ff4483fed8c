/*
 * Sends a payout-account deletion request to a REST route taken from shared config and reports the
 * outcome through the callback instead of a return value. The request is sent as a JSON body with
 * an idempotency key header. The response text is checked for blankness, then HTTP status, and
 * only then decoded, so the callback receives either a decoded response or null.
 */
package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.payout.network.PayoutAccountActionResponse
import com.seldaro.core.feature.payout.network.RetrievePayoutAccountRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.nullable

internal suspend fun PayoutNetwork.deleteAccount(
    request: RetrievePayoutAccountRequest,
    onResult: (PayoutAccountActionResponse?) -> Unit,
) {
    val route = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/payout/account/",
        "DELETE_PAYOUT_ACCOUNT",
    )
    try {
        // A new key is generated on each call, so two calls to deleteAccount never send the same
        // key.
        val idempotencyKey = IdempotencyKey.fresh()

        val statement = seldaroClient.prepareRequest {
            method = HttpMethod.Post
            url(route)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }

        val httpResponse = statement.execute()
        val raw          = httpResponse.bodyAsText()

        // Blankness is checked before status, so an empty error response is logged as blank rather
        // than with its HTTP code.
        if (raw.isBlank()) {
            SeldaroLogger.e("PayoutNetwork", "deleteAccount: blank response")
            onResult(null)
            return
        }

        SeldaroLogger.d("PayoutNetwork", "deleteAccount: success")
        if (!httpResponse.status.isSuccess()) {
            SeldaroLogger.e("PayoutNetwork", "deleteAccount: HTTP ${httpResponse.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer lets a literal JSON null body yield a null result, while
        // malformed JSON throws and reaches the catch block, which also reports null.
        onResult(json.decodeFromString(PayoutAccountActionResponse.serializer().nullable, raw))
    } catch (error: Throwable) {
        // Cancellation must propagate; every other failure is reported as a null result.
        if (error is CancellationException) throw error
        SeldaroLogger.e("PayoutNetwork", "deleteAccount failed: ${error.message}", error)
        onResult(null)
    }
}
