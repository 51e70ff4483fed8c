package com.seldaro.commerce.feature.inventory.transferOrder.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderResponse
import com.seldaro.core.feature.inventory.transferOrder.network.UpdateTransferOrderRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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
import kotlinx.serialization.builtins.nullable

@StabilityInferred(parameters = 0)
class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {

    /** Posts a transfer order update, decodes the reply and hands the result to [onResult]. */
    override suspend fun update(
        request: UpdateTransferOrderRequest,
        onResult: (TransferOrderResponse?) -> Unit
    ) {
        val _tag = "TransferOrderNetwork"

        val _url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "update")
        try {
            // The key is made once per call, so calling update again sends a different key.
            val _idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(_url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", _idempotencyKey)
                setBody(request)
            }

            val responseText: String = response.bodyAsText()

            // The blank check runs before the status check, so an empty error reply is logged as a
            // missing payload rather than by its HTTP code. Either way the caller gets null.
            when {
                responseText.isBlank() -> {
                    SeldaroLogger.e(_tag, "update: null response or payload")
                    onResult(null)
                }

                else -> {
                    SeldaroLogger.d(_tag, "update: success")
                    // A non-2xx reply with a body is never decoded; the caller only sees null.
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(
                            _tag,
                            "update: HTTP ${response.status.value}"
                        )
                        onResult(null)
                    } else {
                        // The serializer is nullable, so a literal JSON null body yields null
                        // instead of throwing. Malformed JSON throws and is reported as null by
                        // the catch below.
                        onResult(decoder.decodeFromString(TransferOrderResponse.serializer().nullable, responseText))
                    }
                }
            }
        } catch (e: CancellationException) {
            // Coroutine / job cancellation is control flow, not a network
            // fault. Re-throw so structured concurrency works; never log or
            // call the failure callback for it.
            throw e
        } catch (e: Throwable) {
            // Unexpected failure: log it, then report failure via the callback.
            SeldaroLogger.e(_tag, "update failed: ${e.message}", e)
            onResult(null)
        }
    }

}
