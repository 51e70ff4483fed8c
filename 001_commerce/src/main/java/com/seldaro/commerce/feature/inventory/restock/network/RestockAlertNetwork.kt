/*
 * Sends the restock-alert retrieve call as JSON with a fresh Idempotency-Key header and passes the
 * decoded reply to onResult. A delivered flag decides whether a thrown exception becomes
 * onResult(null) or propagates.
 */
package com.seldaro.commerce.feature.inventory.restock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.restock.network.RetrieveRestockAlertRequest
import com.seldaro.core.feature.inventory.restock.network.RetrieveRestockAlertResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * HTTP layer for restock alerts: POSTs the request to `/api/inventory/restock/`. Every failure
 * is reported as onResult(null).
 */
class RestockAlertNetwork : BaseNetwork(), IRestockAlertNetwork {

    companion object {
        /**
         * Resolves the instance from Koin's global container; Koin throws if no definition is
         * registered.
         */
        fun shared(): RestockAlertNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun retrieve(
        request: RetrieveRestockAlertRequest,
        onResult: (RetrieveRestockAlertResponse?) -> Unit,
    ) {
        // The operation name is the upper-case "RETRIEVE_RESTOCK_ALERT", which
        // getRestApiEndPointFor combines with the restock base path.
        val endpointURI = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/restock/", "RETRIEVE_RESTOCK_ALERT")
        var delivered = false
        try {
            val response = seldaroClient.post(endpointURI) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            // A blank 2xx body and any non-2xx status both report null; a 204 logs "retrieve: HTTP
            // 204".
            if (bodyText.isBlank() || !response.status.isSuccess()) {
                SeldaroLogger.e("RestockAlertNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable target type lets a literal JSON null body reach onResult as null
            // instead of failing to decode.
            val decoded = getDecoder().decodeFromString<RetrieveRestockAlertResponse?>(bodyText)
            // Set before onResult so an exception from inside the callback is rethrown, not
            // answered with a second onResult(null).
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            // Cancellation is rethrown so the caller's coroutine stops instead of receiving null.
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("RestockAlertNetwork", "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }
}
