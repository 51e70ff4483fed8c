package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.feature.notification.preferences.network.NotificationChannelListResponse
import com.seldaro.core.feature.notification.preferences.network.NotificationChannelResponse
import com.seldaro.core.feature.notification.preferences.network.UpdateNotificationChannelRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class NotificationPreferencesNetwork : INotificationPreferencesNetwork {

    /**
     * SupervisorJob keeps one failed request from cancelling the others on this scope, and the
     * handler logs anything that escapes a launch.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("NotificationPreferencesNetwork")
    )

    /**
     * onResult is called once, with null on a blank body, an HTTP error or an exception, and never
     * if the coroutine is cancelled. It runs on a Dispatchers.Default thread.
     */
    override fun updateChannel(
        request: UpdateNotificationChannelRequest,
        onResult: (NotificationChannelResponse?) -> Unit,
    ) {
        scope.launch {
            try {
                // A new key is made on every call, so repeating the same request sends a different
                // key.
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(apiUrl("UPDATE_CHANNEL")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val body = response.bodyAsText()
                // This check runs before the status check, so an error status with an empty body
                // is logged as a null response.
                if (body.isBlank()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "updateChannel: null response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("NotificationPreferencesNetwork", "updateChannel: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "updateChannel: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                onResult(json.decodeFromString<NotificationChannelResponse?>(body))
            } catch (t: Throwable) {
                // Rethrown so cancellation ends the coroutine instead of being reported as a
                // failed update.
                if (t is CancellationException) throw t
                SeldaroLogger.e("NotificationPreferencesNetwork", "updateChannel failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    override fun retrieveChannels(
        businessId: String,
        type: String,
        onResult: (NotificationChannelListResponse?) -> Unit,
    ) {
        scope.launch { fetchChannels(businessId, type, onResult) }
    }

}
