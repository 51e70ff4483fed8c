/*
 * Sends a gift card retrieval request to the REST API as JSON and reports the decoded response, or
 * null, through the onResult callback. Error paths (a blank body, a non-success status or a thrown
 * error) report null, and coroutine cancellation is rethrown.
 */
package com.seldaro.commerce.feature.giftcard.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.giftcard.network.GiftCardResponse
import com.seldaro.core.feature.giftcard.network.RetrieveGiftCardRequest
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

internal suspend fun GiftCardCommerceNetwork.retrieveGiftCard(
    request: RetrieveGiftCardRequest,
    onResult: (GiftCardResponse?) -> Unit
) {
    val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/giftcard", "/retrieve")
    try {
        // A new key is generated on every call, so two calls never share one.
        val idempotencyKey = IdempotencyKey.fresh()

        val response = seldaroClient.post(apiRoute) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val body = response.bodyAsText()

        // This check runs before the status check, so a blank body reports null whatever the HTTP
        // status.
        if (body.isBlank()) {
            SeldaroLogger.e("GiftCardCommerceNetwork", "retrieve: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("GiftCardCommerceNetwork", "retrieve: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("GiftCardCommerceNetwork", "retrieve: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer lets a literal JSON null body decode to a null result.
        onResult(json.decodeFromString(GiftCardResponse.serializer().nullable, body))
    } catch (t: Throwable) {
        // Rethrowing lets coroutine cancellation propagate instead of being reported as a null
        // result.
        if (t is CancellationException) throw t
        SeldaroLogger.e("GiftCardCommerceNetwork", "retrieve failed: ${t.message}", t)
        onResult(null)
    }
}
