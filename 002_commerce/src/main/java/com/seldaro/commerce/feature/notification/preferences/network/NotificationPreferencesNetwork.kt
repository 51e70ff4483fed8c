package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.notification.preferences.network.CreateNotificationPreferencesRequest
import com.seldaro.core.feature.notification.preferences.network.NotificationPreferencesResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.util.concurrent.CancellationException

/**
 * Network access for the user's notification preferences.
 */
class NotificationPreferencesNetwork : INotificationPreferencesNetwork {

    val json: Json = AppJson.json

    /**
     * The SupervisorJob keeps one failed request from cancelling the others on this scope. The
     * handler logs anything that escapes a launch, and callbacks run on a Default dispatcher
     * thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler(TAG)
    )

    companion object {
        private const val TAG = "NotificationPreferencesNetwork"

        // This only works after Koin has started with a NotificationPreferencesNetwork binding.
        fun shared(): NotificationPreferencesNetwork =
            KoinPlatform.getKoin().get<NotificationPreferencesNetwork>()
    }

    internal fun apiUrl(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/notification/preferences/", action)

    override fun getPreferences(callback: (NotificationPreferences?) -> Unit) {
        scope.launch {
            try {
                val response = seldaroClient.get(apiUrl("GET_PREFERENCES"))
                // A 404 means no preferences are stored yet, so it returns null without logging an
                // error.
                if (response.status == HttpStatusCode.NotFound) {
                    callback(null)
                    return@launch
                }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "getPreferences: HTTP ${response.status.value}", null)
                    callback(null)
                    return@launch
                }
                val body = response.bodyAsText()
                // A blank body yields null rather than a decode exception.
                if (body.isBlank()) {
                    callback(null)
                } else {
                    callback(json.decodeFromString<NotificationPreferencesDto>(body).toNotificationPreferences())
                }
            } catch (throwable: Throwable) {
                // Cancellation is rethrown so the scope can stop this coroutine; catching it would
                // report a cancelled request as a failure and still call back with null.
                if (throwable is CancellationException) throw throwable
                SeldaroLogger.e(TAG, "getPreferences failed: ${throwable.message}", throwable)
                callback(null)
            }
        }
    }

    override fun createPreferences(
        request: CreateNotificationPreferencesRequest,
        onResult: (NotificationPreferencesResponse?) -> Unit
    ) {
        scope.launch {
            try {
                // Each createPreferences call gets its own new key, sent with this one post.
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(apiUrl("CREATE_PREFERENCES")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val body = response.bodyAsText()
                // The body is checked before the status, so an empty error response is logged as a
                // null response.
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "createPreferences: null response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "createPreferences: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "createPreferences: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                onResult(json.decodeFromString<NotificationPreferencesResponse?>(body))
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                SeldaroLogger.e(TAG, "createPreferences failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

}
