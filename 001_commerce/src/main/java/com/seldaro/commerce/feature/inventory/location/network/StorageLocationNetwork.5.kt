package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsByWarehouseRequest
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
import kotlinx.serialization.builtins.nullable
import java.util.concurrent.CancellationException

class StorageLocationNetwork : BaseNetwork(), IStorageLocationNetwork {

    /**
     * onResult gets null on every failure, so a blank body, a non-2xx status, a bad payload and a
     * network error all look the same to the caller.
     */
    override suspend fun listByWarehouse(
        request: RetrieveStorageLocationsByWarehouseRequest,
        onResult: (RetrieveStorageLocationsResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared()
            .getRestApiEndPointFor(
                "/api/storage-location/",
                "list-by-warehouse"
            )

        try {
            // A new key is made on each call, not derived from the request, so repeating the call
            // with the same request sends a different key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient
                .post(apiRoute) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            val responseBody = response.bodyAsText()

            // This runs before the status check, so a blank error response also ends here.
            if (responseBody.isBlank()) {
                SeldaroLogger.e("StorageLocationNetwork", "listByWarehouse: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("StorageLocationNetwork", "listByWarehouse: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("StorageLocationNetwork", "listByWarehouse: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer turns a JSON null body into a null result instead of a
            // decode error.
            val decoded = decoder.decodeFromString(
                RetrieveStorageLocationsResponse.serializer().nullable,
                responseBody
            )
            onResult(decoded)

        } catch (cause: Throwable) {
            // Coroutine cancellation must propagate instead of being reported as a failure
            if (cause is CancellationException) {
                throw cause
            }
            SeldaroLogger.e("StorageLocationNetwork", "listByWarehouse failed: ${cause.message}", cause)
            onResult(null)
        }
    }
}
