package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationResponse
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

class StorageLocationNetwork : BaseNetwork(), IStorageLocationNetwork {

    /**
     * Posts the request, reads the response text and hands the decoded
     * result, or null on failure, to the callback.
     */
    override suspend fun retrieve(
        request: RetrieveStorageLocationRequest,
        onResult: (RetrieveStorageLocationResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/storage-location/", "get")
        // runCatching also catches coroutine cancellation, so onFailure rethrows
        // CancellationException first. Without that, a cancelled caller would be logged as a
        // failure and still receive onResult(null).
        runCatching {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // The blank-body check comes before the status check, so an error status with an empty
            // body reports the payload message rather than the HTTP code.
            if (!body.isNullOrBlank()) {
                SeldaroLogger.d(TAG, "retrieve: success")
                if (response.status.isSuccess()) {
                    // A decode failure throws into onFailure, which delivers null.
                    onResult(decoder.decodeFromString<RetrieveStorageLocationResponse?>(body))
                } else {
                    SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                    // A non-2xx body is never decoded.
                    onResult(null)
                }
            } else {
                SeldaroLogger.e(TAG, "retrieve: null response or payload")
                onResult(null)
            }
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            SeldaroLogger.e(TAG, "retrieve failed: ${throwable.message}", throwable)
            onResult(null)
        }
    }

    companion object {
        private const val TAG = "StorageLocationNetwork"
    }
}
