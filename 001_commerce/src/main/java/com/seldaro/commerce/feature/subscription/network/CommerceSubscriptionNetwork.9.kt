package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.subscription.network.InvoiceResponse
import com.seldaro.core.feature.subscription.network.RetrieveInvoicesRequest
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
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {
    private val json: Json = AppJson.json

    // Invoice retrieval: posts the request, reads the body and passes the decoded
    // invoice response to the callback, or null when the call fails.
    override suspend fun retrieveInvoices(
        request: RetrieveInvoicesRequest,
        onResult: (InvoiceResponse?) -> Unit,
    ) {
        val route = "/api/subscription-invoice/"
        val action = "RETRIEVE"
        // Resolved outside the try, so a failure here reaches the caller instead of onResult.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(route, action)
        try {
            // A new key is made on every call, so separate calls never share one.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse =
                seldaroClient.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val text = response.bodyAsText()
            // An empty or whitespace-only body yields null whatever the HTTP status.
            if (text.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "retrieveInvoices: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("CommerceSubscriptionNetwork", "retrieveInvoices: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    "CommerceSubscriptionNetwork",
                    "retrieveInvoices: HTTP ${response.status.value}",
                )
                onResult(null); return
            }

            // The nullable serializer turns a literal JSON null into a null result; malformed JSON
            // throws and ends in the catch below.
            onResult(
                json.decodeFromString(
                    InvoiceResponse.serializer().nullable,
                    text,
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(
                "CommerceSubscriptionNetwork",
                "retrieveInvoices failed: ${e.message}",
                e,
            )
            onResult(null)
        }
    }

}
