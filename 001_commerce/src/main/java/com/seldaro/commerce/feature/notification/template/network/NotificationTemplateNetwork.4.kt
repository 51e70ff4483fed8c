package com.seldaro.commerce.feature.notification.template.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.feature.notification.template.network.NotificationTemplateRenderResponse
import com.seldaro.core.feature.notification.template.network.PreviewNotificationTemplateRequest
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
import kotlinx.serialization.builtins.nullable

@StabilityInferred(parameters = 0)
class NotificationTemplateNetwork : BaseNetwork(), INotificationTemplateNetwork {

    // Posts a template preview request and passes the decoded result, or null on failure, to the callback.
    override suspend fun preview(
        request: PreviewNotificationTemplateRequest,
        onResult: (NotificationTemplateRenderResponse?) -> Unit
    ) {
        try {
            // A new key is made on every call, so each preview is a separate request to the
            // server.
            val key = IdempotencyKey.fresh()
            val httpResponse = seldaroClient.post(url("preview")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val body = httpResponse.bodyAsText()
            // A blank body is rejected before the status check, so an empty error response is
            // logged as blank rather than by its HTTP code.
            if (body.isBlank()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "preview: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("NotificationTemplateNetwork", "preview: success")
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "preview: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }
            // With the nullable serializer, a literal JSON null body reaches the callback as null.
            onResult(
                decoder.decodeFromString(
                    NotificationTemplateRenderResponse.serializer().nullable, body
                ),
            )
        } catch (e: CancellationException) {
            // Cancellation must be rethrown so the coroutine actually stops; otherwise the
            // Throwable branch below would swallow it and report null as an ordinary failure.
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("NotificationTemplateNetwork", "preview failed", t)
            // Network, status-free decode and serialization errors all end here, so callers see
            // only null.
            onResult(null)
        }
    }

}
