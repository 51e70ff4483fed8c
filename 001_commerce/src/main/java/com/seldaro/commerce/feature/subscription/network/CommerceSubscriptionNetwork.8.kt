package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.subscription.network.ResumeSubscriptionRequest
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

// Subscription network calls. Resuming a subscription posts the request, reads the body
// and passes the decoded response, or null on failure, to the callback.
class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    private val json = AppJson.json
    companion object {
        private const val TAG = "CommerceSubscriptionNetwork"
    }

    override suspend fun resumeSubscription(
        request: ResumeSubscriptionRequest,
        onResult: (SubscriptionResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "RESUME")
        try {
            // A new key is generated on every call, so calling again sends a new key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            when {
                // A blank body yields null whatever the HTTP status.
                bodyText.isBlank() -> {
                    SeldaroLogger.e(TAG, "resumeSubscription: null response or payload")
                    onResult(null)
                }
                else -> {
                    SeldaroLogger.d(TAG, "resumeSubscription: success")
                    // An error status with a non-blank body yields null without decoding the error
                    // payload.
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "resumeSubscription: HTTP ${response.status.value}")
                        onResult(null)
                        return
                    }
                    // The nullable serializer turns a literal JSON null body into null instead of
                    // throwing; malformed JSON still throws and ends up in the catch-all.
                    onResult(
                        json.decodeFromString(
                            SubscriptionResponse.serializer().nullable,
                            bodyText
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate so the coroutine stops; without this rethrow the
            // catch-all below would swallow it and report a normal failure through onResult.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "resumeSubscription failed: ${e.message}", e)
            onResult(null)
        }
    }

}
