package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.subscription.network.PlanResponse
import com.seldaro.core.feature.subscription.network.RetrievePlansRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    companion object {
        private const val TAG = "CommerceSubscriptionNetwork"

        private const val ROUTE_PLANS = "/api/subscription-plan/"
    }

    private val json = AppJson.json

    // Retrieves the subscription plans and passes the decoded result, or null on failure, to onResult.
    override suspend fun retrievePlans(
        request: RetrievePlansRequest,
        onResult: (PlanResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            ROUTE_PLANS, "RETRIEVE"
        )
        try {
            // A fresh key is generated on every call.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()
            // Blank bodies are rejected before the status is checked, so an empty error response
            // is logged as a missing payload.
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "retrievePlans: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "retrievePlans: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrievePlans: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A body that fails to decode throws into the catch below and yields null; a literal
            // JSON null decodes to null.
            onResult(json.decodeFromString<PlanResponse?>(payload))
            return
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "retrievePlans failed: ${t.message}", t)
            onResult(null)
            return
        }
    }

}
