package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsByZoneRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsResponse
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
import kotlinx.serialization.builtins.nullable

class StorageLocationNetwork : BaseNetwork(), IStorageLocationNetwork {

    companion object {
        private const val TAG = "StorageLocationNetwork"
    }

    /**
     * Lists the storage locations of the zone in [request]. Delivers the decoded response via
     * [onResult], or null on a blank body, a non-success status or a failure.
     */
    override suspend fun listByZone(
        request: RetrieveStorageLocationsByZoneRequest,
        onResult: (RetrieveStorageLocationsResponse?) -> Unit,
    ) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/storage-location/", "list-by-zone")
        runCatching {
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                // Each call makes a new key, so two calls never share one.
                header(
                    "Idempotency-Key",
                    IdempotencyKey.fresh(),
                )
                this.setBody(request)
            }
            val body = response.bodyAsText()
            // The blank check comes before the status check, so a blank error response is logged
            // as a missing payload, not by its HTTP status.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "listByZone: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d(TAG, "listByZone: success")
                if (response.status.isSuccess()) {
                    // The nullable serializer turns a literal JSON null body into a null result
                    // instead of a decode failure.
                    onResult(
                        decoder.decodeFromString(
                            RetrieveStorageLocationsResponse.serializer().nullable,
                            body,
                        )
                    )
                } else {
                    SeldaroLogger.e(TAG, "listByZone: HTTP ${response.status.value}")
                    onResult(null)
                }
            }
        }.onFailure {
            // Cancellation is rethrown so the calling coroutine still stops; every other failure,
            // including a decode error, ends in onResult(null).
            when (it) {
                is CancellationException -> throw it
                else -> {
                    SeldaroLogger.e(TAG, "listByZone failed: ${it.message}", it)
                    onResult(null)
                }
            }
        }
    }
}
