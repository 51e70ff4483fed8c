package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.feature.notification.preferences.network.NotificationPreferencesResponse
import com.seldaro.core.feature.notification.preferences.network.UpdateNotificationPreferencesRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable

class NotificationPreferencesNetwork : INotificationPreferencesNetwork {
    // Supervised background scope, so one failed request does not cancel the others.
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("NotificationPreferencesNetwork")
    )

    /**
     * onResult runs on a Dispatchers.Default thread. Null stands for a blank body, a non-2xx
     * status, a JSON null body or any exception.
     */
    override fun retrievePreferences(
        userId: String,
        onResult: (NotificationPreferencesResponse?) -> Unit
    ) {
        scope.launch {
            try {
                val url = apiUrl("GET_PREFERENCES")
                val response: HttpResponse = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    setBody(mapOf("user_id" to userId))
                }
                val bodyText = response.bodyAsText()
                // A blank body returns null before the status is checked, so a blank error
                // response is logged as a null response, not by its HTTP code.
                if (bodyText.isBlank()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "retrievePreferences: null response")
                    return@launch onResult(null)
                }
                SeldaroLogger.d("NotificationPreferencesNetwork", "retrievePreferences: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "retrievePreferences: HTTP ${response.status.value}")
                    return@launch onResult(null)
                }

                // The nullable serializer lets a literal JSON null body decode to null instead of
                // throwing.
                val resp = json.decodeFromString(NotificationPreferencesResponse.serializer().nullable, bodyText)
                onResult(resp)
            } catch (t: Throwable) {
                // Cancellation is rethrown so the coroutine actually stops instead of reporting
                // the cancellation as a failed request through onResult(null).
                if (t is CancellationException) throw t
                SeldaroLogger.e("NotificationPreferencesNetwork", "retrievePreferences failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * onResult runs on a Dispatchers.Default thread, with null in the same cases as
     * retrievePreferences.
     */
    override fun updatePreferences(
        request: UpdateNotificationPreferencesRequest,
        onResult: (NotificationPreferencesResponse?) -> Unit
    ) {
        scope.launch {
            try {
                // Every call generates a new key, so calling this again after a failure sends a
                // different Idempotency-Key.
                val idempotencyKey = IdempotencyKey.fresh()
                val url = apiUrl("UPDATE_PREFERENCES")
                val response: HttpResponse = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val bodyText = response.bodyAsText()
                if (bodyText.isBlank()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "updatePreferences: null response")
                    return@launch onResult(null)
                }
                SeldaroLogger.d("NotificationPreferencesNetwork", "updatePreferences: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "updatePreferences: HTTP ${response.status.value}")
                    return@launch onResult(null)
                }

                val resp = json.decodeFromString(NotificationPreferencesResponse.serializer().nullable, bodyText)
                onResult(resp)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                SeldaroLogger.e("NotificationPreferencesNetwork", "updatePreferences failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

}
