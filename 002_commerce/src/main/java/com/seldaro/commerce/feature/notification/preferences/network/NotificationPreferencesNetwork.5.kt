package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.feature.notification.preferences.network.DeleteNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.NotificationChannelResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class NotificationPreferencesNetwork : INotificationPreferencesNetwork {

    /**
     * SupervisorJob keeps one failed request from cancelling the others started here, and the
     * handler logs anything that escapes a launch.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("NotificationPreferencesNetwork")
    )

    // ── Delete Channel ────────────────────────────────────────────

    override fun deleteChannel(
        request: DeleteNotificationChannelRequest,
        onResult: (NotificationChannelResponse?) -> Unit
    ) {
        // Returns at once. onResult runs later on a Dispatchers.Default thread, so callers must
        // switch threads themselves before touching UI.
        scope.launch {
            try {
                // The key is created inside each launch, so every deleteChannel call sends its own
                // key.
                val idempotencyKey = IdempotencyKey.fresh()
                val client = getSeldaroClient()

                val response: HttpResponse = client.post(apiUrl("DELETE_CHANNEL")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

                val responseText = response.bodyAsText()

                // A blank body gives null whatever the HTTP status, because this check runs before
                // the status check.
                if (responseText.isBlank()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "deleteChannel: null response")
                    onResult(null)
                    return@launch
                }

                SeldaroLogger.d("NotificationPreferencesNetwork", "deleteChannel: success")

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "deleteChannel: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                // A literal JSON null body also decodes to a null result.
                val result = json.decodeFromString<NotificationChannelResponse?>(responseText)
                onResult(result)

            } catch (t: Throwable) {
                // Cancellation must propagate; every other failure is reported as a null result
                if (t is CancellationException) throw t
                SeldaroLogger.e("NotificationPreferencesNetwork", "deleteChannel failed: ${t.message}", t)
                onResult(null)
            }
        }
    }
}
