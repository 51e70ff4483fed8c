package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.subscription.network.PauseSubscriptionRequest
import com.seldaro.core.feature.subscription.network.SubscriptionResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    private val json: Json = AppJson.json

    override suspend fun pauseSubscription(request: PauseSubscriptionRequest, onResult: (SubscriptionResponse?) -> Unit) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "PAUSE")
        try {
            // One fresh key per call, sent with this single request.
            val idempotencyKey = IdempotencyKey.fresh()
            val statement = getSeldaroClient().post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = statement.bodyAsText()

            // A blank body gives null before the HTTP status is checked, so a blank error response
            // is logged as a missing payload.
            if (bodyText.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "pauseSubscription: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("CommerceSubscriptionNetwork", "pauseSubscription: success")
            if (!statement.status.isSuccess()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "pauseSubscription: HTTP ${statement.status.value}")
                onResult(null)
                return
            }

            // A literal JSON null body decodes to a null result.
            onResult(json.decodeFromString<SubscriptionResponse?>(bodyText))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("CommerceSubscriptionNetwork", "pauseSubscription failed: ${t.message}", t)
            onResult(null)
        }
    }

}
