package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.digital.network.DigitalProductResponse
import com.seldaro.core.feature.digital.network.RetrieveDigitalProductRequest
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
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

class DigitalProductCommerceNetwork(val json: Json = AppJson.json) {

    /**
     * Failures are reported through onResult(null) rather than thrown.
     */
    suspend fun retrieve(
        request: RetrieveDigitalProductRequest,
        onResult: (DigitalProductResponse?) -> Unit,
    ) {
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/digital", "/retrieve")
        try {
            // Each call generates its own key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // A blank body is rejected before the status check, so a blank error response never
            // reaches the HTTP-status log.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A decoding failure lands in the Throwable catch and yields null.
            onResult(json.decodeFromString<DigitalProductResponse?>(body))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

    private companion object {
        private const val TAG = "DigitalProductCommerceNetwork"
    }
}
