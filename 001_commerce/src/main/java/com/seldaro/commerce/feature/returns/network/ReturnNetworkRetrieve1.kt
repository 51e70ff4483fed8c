/*
 * Fetches a return by POSTing a RetrieveReturnRequestBody as JSON to the RETRIEVE route under the
 * return request path, and passes the decoded RetrieveReturnResponse, or null, to onResult. It
 * follows the same steps as postAction with a fixed event. A new idempotency key is made per call.
 * A non-success status, a blank body or any thrown error yields null, and cancellation is
 * rethrown.
 */
package com.seldaro.commerce.feature.returns.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.returns.network.RetrieveReturnRequestBody
import com.seldaro.core.feature.returns.network.RetrieveReturnResponse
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

internal suspend fun ReturnNetwork.retrieve(
    request: RetrieveReturnRequestBody,
    onResult: (RetrieveReturnResponse?) -> Unit,
) {
    val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/return/request/", "RETRIEVE")

    try {
        // A new key is created on every call, so calling this again sends a different key.
        val key = IdempotencyKey.fresh()
        val resp = getSeldaroClient().post(apiRoute) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) {
            SeldaroLogger.e("ReturnNetwork", "retrieve: HTTP ${resp.status.value}")
            onResult(null); return
        }
        if (text.isBlank()) { onResult(null); return }
        // A decode failure throws here and falls through to the catch below, which reports null.
        onResult(json.decodeFromString<RetrieveReturnResponse?>(text))
    } catch (e: CancellationException) { throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("ReturnNetwork", "retrieve failed", e); onResult(null)
    }
}
