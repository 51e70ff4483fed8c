package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.preorder.network.DeleteBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.PreOrderOperationResponse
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
import kotlinx.serialization.json.decodeFromString

// Excerpt: this file shows part of the PreOrderNetwork class. This part handles
// the suspending call that deletes a backorder configuration, posts the request,
// and reports the decoded response or a failure to the callback.
// Members used here that are declared in other parts:
//   private fun rethrow(thrown: Throwable): RuntimeException
//   companion object
/**
 * REST backend for the Pre-Order endpoints.
 *
 * Extends [BaseNetwork] to inherit the shared decoder.
 */
class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {

    private val traffic = "/api/v1/preorders"

    override suspend fun deleteBackorderConfig(
        request: DeleteBackorderConfigRequest,
        onResult: (PreOrderOperationResponse?) -> Unit,
    ) {
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor(traffic, "/config/delete")
        try {
            // A new key is generated on every invocation of this method.
            val idemKey = IdempotencyKey.fresh()
            val response = seldaroClient
                .post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(request)
                }
            val body = response.bodyAsText()
            // The blank check runs before the status check, so a failing response with an empty
            // body is logged as blank rather than with its HTTP code.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "deleteBackorderConfig: blank response body from $endpoint")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "deleteBackorderConfig: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "deleteBackorderConfig: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The target type is nullable, so a literal JSON null also reports null; malformed
            // JSON throws and is handled by the catch below.
            onResult(decoder.decodeFromString<PreOrderOperationResponse?>(body))
        } catch (cause: Throwable) {
            // Cancellation must propagate to the calling coroutine
            if (cause is CancellationException) throw cause
            // Every failure except cancellation reports null, so onResult is called exactly once
            // per completed call. On cancellation it is never called.
            SeldaroLogger.e(TAG, "deleteBackorderConfig failed", cause)
            onResult(null)
        }
    }

    companion object {
        private const val TAG = "PreOrderNetwork"
    }
}
