package com.seldaro.commerce.feature.notification.template.network

import com.seldaro.core.feature.notification.template.network.DeleteNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.NotificationTemplateRenderResponse
import com.seldaro.core.feature.notification.template.network.NotificationTemplateResponse
import com.seldaro.core.feature.notification.template.network.RenderNotificationTemplateRequest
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

// Each call posts a JSON body with a fresh idempotency key and reports the decoded
// result, or null on a blank body, a non-success status or any failure.
class NotificationTemplateNetwork : BaseNetwork(), INotificationTemplateNetwork {

    // ── delete ────────────────────────────────────────────────────────────────

    override suspend fun delete(
        request: DeleteNotificationTemplateRequest,
        onResult: (NotificationTemplateResponse?) -> Unit
    ) {
        try {
            // A new key is made per call, so separate calls are never deduplicated against each
            // other; only repeats of this one request share it.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url("delete")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()

            // The body is checked before the status, so an error reply with an empty body is
            // logged as blank, not by its HTTP code.
            if (body.isBlank()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "delete: blank response body")
                onResult(null); return
            }
            SeldaroLogger.d("NotificationTemplateNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "delete: HTTP ${response.status.value}")
                onResult(null); return
            }
            // Decoding to a nullable type means a literal JSON null also yields null, while
            // malformed JSON throws into the catch below.
            onResult(decoder.decodeFromString<NotificationTemplateResponse?>(body))
        } catch (e: Throwable) {
            // Coroutine cancellation is rethrown, not reported as null, so a cancelled caller
            // stops instead of receiving a result; every other failure ends in onResult(null).
            if (e is CancellationException) throw e
            SeldaroLogger.e("NotificationTemplateNetwork", "delete failed", e)
            onResult(null)
        }
    }

    // ── render ────────────────────────────────────────────────────────────────

    override suspend fun render(
        request: RenderNotificationTemplateRequest,
        onResult: (NotificationTemplateRenderResponse?) -> Unit
    ) {
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url("render")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()

            // As in delete, a blank body is checked before the status code.
            if (body.isBlank()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "render: blank response body")
                onResult(null); return
            }
            SeldaroLogger.d("NotificationTemplateNetwork", "render: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "render: HTTP ${response.status.value}")
                onResult(null); return
            }
            onResult(decoder.decodeFromString<NotificationTemplateRenderResponse?>(body))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("NotificationTemplateNetwork", "render failed", e)
            onResult(null)
        }
    }
}
