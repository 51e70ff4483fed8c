package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.location.network.UpdateStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.UpdateStorageLocationResponse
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
import kotlinx.serialization.builtins.nullable
import java.util.concurrent.CancellationException

// Update operation of the storage location network client:
// it posts the request, decodes the text reply and passes the result to the callback.
class StorageLocationNetwork : BaseNetwork(), IStorageLocationNetwork {

    companion object {
        private const val TAG = "StorageLocationNetwork"
    }

    override suspend fun update(
        request: UpdateStorageLocationRequest,
        onResult: (UpdateStorageLocationResponse?) -> Unit
    ) {
        // Errors reach the callback as null instead of being thrown.
        try {
            val path = SeldaroConfig
                .shared()
                .getRestApiEndPointFor(
                    "/api/storage-location/",
                    "update"
                )

            // A new key is made on every call and sent in the Idempotency-Key header.
            val idempotencyKey = IdempotencyKey.fresh()

            val response: HttpResponse = seldaroClient.post(path) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val raw = response.bodyAsText()

            // A blank body yields null before the status is checked, whatever the HTTP code.
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "update: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "update: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer lets a literal JSON null body reach the callback as null
            // instead of failing to decode.
            onResult(
                decoder.decodeFromString(
                    UpdateStorageLocationResponse.serializer().nullable,
                    raw
                )
            )

        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine actually stops; catching it here would
            // instead report a null result and let the caller carry on.
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
            onResult(null)
        }
    }
}
