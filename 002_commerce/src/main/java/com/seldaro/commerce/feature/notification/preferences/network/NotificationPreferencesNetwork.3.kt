package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.feature.notification.preferences.network.CreateNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.NotificationChannelResponse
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
import kotlinx.serialization.builtins.nullable

/**
 * Network implementation for commerce notification preferences.
 *
 * Callback style: onResult (non-suspend) method pattern.
 */
class NotificationPreferencesNetwork : INotificationPreferencesNetwork {

    /**
     * SupervisorJob keeps one failed request from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
        Dispatchers.Default +
        SeldaroScope.loggingExceptionHandler("NotificationPreferencesNetwork"),
    )

    override fun createChannel(
        request: CreateNotificationChannelRequest,
        onResult: (NotificationChannelResponse?) -> Unit,
    ) {
        // onResult runs on a Dispatchers.Default thread, once per call unless the coroutine is
        // cancelled; every failure is reported as null.
        scope.launch {
            try {
                // A new key is made per call, so repeated calls with an equal request are sent as
                // separate requests.
                val key = IdempotencyKey.fresh()
                val statement = seldaroClient.post(apiUrl("CREATE_CHANNEL")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val body = statement.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "createChannel: null response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("NotificationPreferencesNetwork", "createChannel: success")
                if (!statement.status.isSuccess()) { SeldaroLogger.e("NotificationPreferencesNetwork", "createChannel: HTTP ${statement.status.value}"); onResult(null); return@launch }
                // The nullable serializer lets a literal JSON null body yield a null result
                // instead of throwing.
                val result = json.decodeFromString(
                    NotificationChannelResponse.serializer().nullable,
                    body,
                )
                onResult(result)
            } catch (t: Throwable) {
                // Cancellation is rethrown rather than reported, so a cancelled call never invokes
                // onResult.
                if (t is CancellationException) throw t
                SeldaroLogger.e("NotificationPreferencesNetwork", "createChannel failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

}
