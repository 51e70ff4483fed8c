package com.seldaro.commerce.feature.notification.template.network

import com.seldaro.core.feature.notification.template.network.NotificationTemplateListResponse
import com.seldaro.core.feature.notification.template.network.NotificationTemplateResponse
import com.seldaro.core.feature.notification.template.network.RetrieveNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.UpdateNotificationTemplateRequest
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
import kotlinx.serialization.decodeFromString

// Each call posts a request with a fresh idempotency key, reads the response body as text and
// decodes it into a nullable result passed to the callback; any failure yields null.
class NotificationTemplateNetwork : BaseNetwork(), INotificationTemplateNetwork {

    companion object {
        private const val TAG = "NotificationTemplateNetwork"
    }

    override suspend fun update(
        request: UpdateNotificationTemplateRequest,
        onResult: (NotificationTemplateResponse?) -> Unit
    ) {
        try {
            // A new key per call means each invocation counts as a distinct request, so repeated
            // calls are not deduplicated by this key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url("update")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseText = response.bodyAsText()
            // Blank is checked before the status, so an error response with an empty body is
            // logged as blank rather than with its HTTP code.
            if (responseText.isBlank()) {
                SeldaroLogger.e(TAG, "update: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable type lets a literal JSON null body decode to null instead of throwing.
            onResult(getDecoder().decodeFromString<NotificationTemplateResponse?>(responseText))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "update failed", e)
            onResult(null)
        }
    }

    override suspend fun retrieve(
        request: RetrieveNotificationTemplateRequest,
        onResult: (NotificationTemplateListResponse?) -> Unit
    ) {
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url("retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseText = response.bodyAsText()
            // Same ordering as update: blank body wins over a failing status.
            if (responseText.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A JSON null body yields null here too.
            onResult(getDecoder().decodeFromString<NotificationTemplateListResponse?>(responseText))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "retrieve failed", e)
            onResult(null)
        }
    }
}
