package com.seldaro.commerce.feature.notification.template.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.notification.template.network.CreateNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.NotificationTemplateResponse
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
import org.koin.mp.KoinPlatform

class NotificationTemplateNetwork : BaseNetwork(), INotificationTemplateNetwork {

    companion object {
        private const val TAG = "NotificationTemplateNetwork"
        fun shared(): NotificationTemplateNetwork {
            return KoinPlatform.getKoin()
                .scopeRegistry
                .rootScope
                .get<NotificationTemplateNetwork>()
        }
    }

    private fun url(action: String): String = SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/notification/template/", action)

    override suspend fun create(
        request: CreateNotificationTemplateRequest,
        onResult: (NotificationTemplateResponse?) -> Unit
    ) {
        try {
            // A new key is made on every call to create, so calling create again counts as a
            // separate request.
            val idem = IdempotencyKey.fresh()

            val resp = seldaroClient.post(
                url("create")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }

            val text = resp.bodyAsText()
            // Blank bodies are rejected before the status check, so a blank error response is
            // logged as blank rather than by HTTP code.
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "create: blank response body")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "create: success")

            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP ${resp.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer turns a JSON null body into a null result instead of a
            // decode exception.
            onResult(
                decoder.decodeFromString(
                    NotificationTemplateResponse.serializer().nullable,
                    text
                )
            )
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine actually stops; otherwise it would be
            // logged and reported to onResult as a failed create.
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "create failed", t)
            onResult(null)
        }
    }

}
