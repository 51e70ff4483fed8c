package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.location.network.DeleteStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.DeleteStorageLocationResponse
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

class StorageLocationNetwork : BaseNetwork(), IStorageLocationNetwork {
    // Posts the delete request, reads the response text and decodes the result.
    override suspend fun delete(
        request: DeleteStorageLocationRequest,
        onResult: (DeleteStorageLocationResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/storage-location/",
            "delete"
        )

        // Every path calls onResult exactly once, passing null on any failure.
        try {
            // A new key is made on every call, so a caller that re-invokes delete sends a
            // different key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // This runs before the status check, so an empty error response also ends in null.
            if (body.isBlank()) {
                SeldaroLogger.e("StorageLocationNetwork", "delete: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("StorageLocationNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("StorageLocationNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoding to a nullable type lets a JSON null body yield null.
            onResult(decoder.decodeFromString<DeleteStorageLocationResponse?>(body))
        } catch (e: Throwable) {
            // On the JVM this is the class coroutine cancellation throws, so rethrowing it lets
            // cancellation propagate instead of being reported as a failed delete.
            if (e is CancellationException) throw e
            SeldaroLogger.e("StorageLocationNetwork", "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

}
