package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.subscription.network.CreatePlanRequest
import com.seldaro.core.feature.subscription.network.PlanResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

// Plan creation: posts the request to the subscription plan endpoint, reads the response body and
// passes the decoded plan, or null on failure, to the callback.
class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    private val json: Json = AppJson.json

    override suspend fun createPlan(request: CreatePlanRequest, onResult: (PlanResponse?) -> Unit) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-plan/", "CREATE")
        try {
            val response: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val payload = response.bodyAsText()
            // The empty-body check runs before the status check, so a blank error response is
            // logged as a missing payload, not by its HTTP code.
            if (payload.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "createPlan: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("CommerceSubscriptionNetwork", "createPlan: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "createPlan: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable target type means a literal JSON null body reaches the callback as null
            // without throwing.
            onResult(json.decodeFromString<PlanResponse?>(payload))
        } catch (cause: CancellationException) {
            // Cancellation is rethrown rather than reported as null, so a cancelled coroutine
            // stops instead of looking like a failed request.
            throw cause
        } catch (cause: Throwable) {
            SeldaroLogger.e("CommerceSubscriptionNetwork", "createPlan failed: ${cause.message}", cause)
            onResult(null)
        }
    }

}
