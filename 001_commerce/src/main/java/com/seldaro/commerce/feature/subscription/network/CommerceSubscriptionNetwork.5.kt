package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.subscription.network.RetrieveSubscriptionsRequest
import com.seldaro.core.feature.subscription.network.SubscriptionResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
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
import kotlinx.serialization.json.Json

class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    private val json: Json = AppJson.json

    /**
     * Retrieves subscriptions over the network and reports the outcome
     * through [onResult]; any failure is reported as `null`.
     */
    override suspend fun retrieveSubscriptions(
        request: RetrieveSubscriptionsRequest,
        onResult: (SubscriptionResponse?) -> Unit
    ) {
        // Resolved outside the try, so a failure here reaches the caller instead of being reported
        // as null.
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "RETRIEVE")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // Checked before the status, so a blank error response is logged as an empty payload
            // rather than by its HTTP code.
            if (body.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "retrieveSubscriptions: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("CommerceSubscriptionNetwork", "retrieveSubscriptions: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "retrieveSubscriptions: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A JSON null body yields null; malformed JSON throws and is reported as null below.
            onResult(json.decodeFromString<SubscriptionResponse?>(body))
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates; the Throwable catch below would
            // otherwise turn it into a null result.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("CommerceSubscriptionNetwork", "retrieveSubscriptions failed: ${e.message}", e)
            onResult(null)
        }
    }
}
