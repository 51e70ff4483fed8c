package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.preorder.network.BackorderConfigResponse
import com.seldaro.core.feature.preorder.network.UpdateBackorderConfigRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

// Sends the backorder configuration update and passes the decoded result, or null, to the callback.
internal class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {

    override suspend fun updateBackorderConfig(
        request: UpdateBackorderConfigRequest,
        onResult: (BackorderConfigResponse?) -> Unit
    ) {
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/config/update")
        runCatching {
            // A fresh key is generated for every call and sent in the Idempotency-Key header.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = getSeldaroClient().post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val reply = response.bodyAsText()
            // The blank-body check runs before the status check, so an error status with an empty
            // body is logged as blank, not by HTTP code.
            if (reply.isBlank()) {
                SeldaroLogger.e(TAG, "updateBackorderConfig: blank response body from $route")
                onResult(null)
                // runCatching is inline, so this return leaves updateBackorderConfig itself and
                // the onFailure block does not run again.
                return
            }
            SeldaroLogger.d(TAG, "updateBackorderConfig: response received, ${reply.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "updateBackorderConfig: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A literal JSON null decodes to null; malformed JSON throws and reaches onFailure.
            onResult(getDecoder().decodeFromString(BackorderConfigResponse.serializer().nullable, reply))
        }.onFailure {
            // Cancellation is rethrown so the calling coroutine stops instead of being reported as
            // a null result.
            if (it is CancellationException) throw it
            SeldaroLogger.e(TAG, "updateBackorderConfig failed", it)
            onResult(null)
        }
    }

    companion object {
        private const val TAG = "PreOrderNetwork"
    }
}
