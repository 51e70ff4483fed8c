package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.subscription.network.CancelSubscriptionRequest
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
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

// Cancel-subscription call: posts the request, reads the reply and reports the result
// through the callback, logging any failure.
class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    companion object {
        private const val TAG = "CommerceSubscriptionNetwork"
    }

    private val json: Json = AppJson.json

    override suspend fun cancelSubscription(
        request: CancelSubscriptionRequest,
        onResult: (SubscriptionResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "CANCEL")
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                // A new key on every call, so two separate cancel calls are never treated as one
                // request by the server.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }

            val body = response.bodyAsText()
            // Checked before the status, so a blank reply yields null whatever the HTTP code.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "cancelSubscription: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "cancelSubscription: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "cancelSubscription: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer turns a JSON null body into a null result instead of
            // throwing.
            val result = json.decodeFromString(
                deserializer = SubscriptionResponse.serializer().nullable,
                string = body,
            )
            onResult(result)
        } catch (ce: CancellationException) {
            // Cancellation must propagate to the caller; the Throwable catch below would otherwise
            // swallow it and report a null result.
            throw ce
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "cancelSubscription failed: ${t.message}", t)
            // Every failure path reports null exactly once and does not rethrow.
            onResult(null)
        }
    }

}
