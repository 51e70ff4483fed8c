package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.subscription.network.PlanResponse
import com.seldaro.core.feature.subscription.network.UpdatePlanRequest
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

/**
 * Network access for commerce subscriptions. updatePlan sends a plan update
 * over HTTP and hands the decoded response to a callback.
 */
class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    private val json: Json = AppJson.json

    /**
     * Calls onResult exactly once, with null for a blank body, a non-2xx status or any failure. On
     * cancellation it rethrows without calling it.
     */
    override suspend fun updatePlan(
        request: UpdatePlanRequest,
        onResult: (PlanResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/subscription-plan/", "UPDATE")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()
            // This runs before the status check, so an error status with an empty body is logged
            // as a blank payload.
            if (payload.isBlank()) {
                SeldaroLogger.e(
                    "CommerceSubscriptionNetwork",
                    "updatePlan: null response or payload"
                )
                onResult(null)
                return
            }
            SeldaroLogger.d("CommerceSubscriptionNetwork", "updatePlan: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "updatePlan: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer turns a literal JSON null into a null result instead of a
            // decode error.
            val body: PlanResponse? = json.decodeFromString(
                PlanResponse.serializer().nullable,
                payload
            )
            onResult(body)
        } catch (ce: CancellationException) {
            throw ce // allow coroutine cancellation to propagate
        } catch (t: Throwable) {
            SeldaroLogger.e(
                "CommerceSubscriptionNetwork",
                "updatePlan failed: ${t.message}",
                t
            )
            onResult(null)
        }
    }
}
