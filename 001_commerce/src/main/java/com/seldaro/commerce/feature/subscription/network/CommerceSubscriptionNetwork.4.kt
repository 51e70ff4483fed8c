package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.subscription.network.CreateSubscriptionRequest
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {
    private val json: Json = AppJson.json

    override suspend fun createSubscription(
        request: CreateSubscriptionRequest,
        onResult: (SubscriptionResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "CREATE")
        try {
            // Each call sends a freshly generated Idempotency-Key header.
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val text = response.bodyAsText()
            // A blank body gives null whatever the HTTP status.
            if (text.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "createSubscription: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d("CommerceSubscriptionNetwork", "createSubscription: success")
                if (response.status.isSuccess()) {
                    // Decoding happens only for a success status, and the nullable target type
                    // lets a JSON null body come through as null.
                    onResult(json.decodeFromString<SubscriptionResponse?>(text))
                } else {
                    SeldaroLogger.e("CommerceSubscriptionNetwork", "createSubscription: HTTP ${response.status.value}")
                    onResult(null)
                }
            }
        } catch (t: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; the catch below would
            // otherwise turn it into an ordinary null result.
            throw t
        } catch (t: Throwable) {
            // Network and decoding errors both land here and are reported as null, so callers
            // cannot tell failures apart.
            SeldaroLogger.e("CommerceSubscriptionNetwork", "createSubscription failed: ${t.message}", t)
            onResult(null)
        }
    }
}
