/*
 * Sends a return action, named by event, to the return request endpoint as a JSON POST, and passes
 * the decoded ReturnActionResponse, or null, to onResult. Each call gets a new idempotency key. A
 * non-success status, a blank body, a decode error or any other thrown error is logged where shown
 * and ends in null. Coroutine cancellation is rethrown rather than reported, so the caller's scope
 * stops normally.
 */
package com.seldaro.commerce.feature.returns.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.returns.network.ReturnActionRequest
import com.seldaro.core.feature.returns.network.ReturnActionResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.text.isBlank

internal suspend fun ReturnNetwork.postAction(
    event: String,
    request: ReturnActionRequest,
    onResult: (ReturnActionResponse?) -> Unit,
) {
    // The event string picks the endpoint under the return request base path.
    val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/return/request/", event)

    try {
        val key = IdempotencyKey.fresh()
        val resp = getSeldaroClient().post(apiRoute) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) {
            SeldaroLogger.e("ReturnNetwork", "refund: HTTP ${resp.status.value}")
            onResult(null); return
        }
        // A 2xx reply with an empty or whitespace-only body reports null without trying to decode
        // it.
        if (text.isBlank()) { onResult(null); return }
        onResult(json.decodeFromString<ReturnActionResponse?>(text))
    } catch (e: CancellationException) { throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("ReturnNetwork", "$event failed", e); onResult(null)
    }
}
