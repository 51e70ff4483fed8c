/*
 * Posts a WhatsApp template update as JSON through the shared `seldaroClient` and hands the
 * outcome to a callback instead of returning it. The decoded response is reported on success; HTTP
 * errors, blank bodies and request or decoding exceptions report null, while cancellation is
 * rethrown.
 */
package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppTemplateResponse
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

/** [updateTemplate] — REST `POST` to the WhatsApp `UPDATE_TEMPLATE` endpoint; reports the decoded response, or null on failure. */
internal suspend fun WhatsBaseNetwork.updateTemplate(
    request: UpdateWhatsAppTemplateRequest,
    onResult: (UpdateWhatsAppTemplateResponse?) -> Unit
) {
    // Resolved outside the `try`, so a failure building the URL reaches the caller instead of
    // `onResult`.
    val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "UPDATE_TEMPLATE")
    try {
        // A fresh `Idempotency-Key` header is sent with each request.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(url) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val rawJson = response.bodyAsText()
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("WhatsBaseNetwork", "updateTemplate: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // A blank body reports null without logging, unlike an HTTP error.
        if (rawJson.isBlank()) return onResult(null)
        // Decoding to a nullable type lets a JSON `null` body yield null; malformed JSON falls
        // into the catch below.
        onResult(json.decodeFromString<UpdateWhatsAppTemplateResponse?>(rawJson))
    } catch (t: Throwable) {
        // Rethrowing keeps coroutine cancellation from being turned into a null result.
        if (t is CancellationException) throw t
        SeldaroLogger.e("WhatsBaseNetwork", "updateTemplate failed", t)
        onResult(null)
    }
}
