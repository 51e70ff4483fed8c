package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.location.network.CreateStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.CreateStorageLocationResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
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
import kotlinx.serialization.json.Json

class StorageLocationNetwork : BaseNetwork(), IStorageLocationNetwork{

    private val json: Json = AppJson.json


    /**
     * Create storage location
     */
    override suspend fun create(
        request: CreateStorageLocationRequest,
        onResult: (CreateStorageLocationResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/storage-location/",
            "create"
        )

        try {

            // One key per create call, so the server can tell a repeated delivery of this POST
            // from a new request. A second call to create sends a different key.
            val idempotencyKey = IdempotencyKey.fresh()

            val response: HttpResponse =  seldaroClient.post(url) {
                contentType(ContentType.Application.Json)

                header("Idempotency-Key", idempotencyKey)

                setBody(request)
            }

            val responseText = response.bodyAsText()

            // Checked before the status, so an error response with an empty body is logged here
            // rather than as an HTTP error.
            if (responseText.isBlank()) {
                SeldaroLogger.e("StorageLocationNetwork", "create: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("StorageLocationNetwork", "create: success")

            // Non-2xx bodies are never decoded. The caller only sees null.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("StorageLocationNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer lets a literal "null" body reach the caller as null instead
            // of throwing.
            onResult(
                decoder.decodeFromString(
                    CreateStorageLocationResponse.serializer().nullable,
                    responseText
                )
            )

        } catch (e: Throwable) {
            // Coroutine cancellation must propagate instead of being reported as a failure
            if (e is CancellationException) throw e
            // Transport and decoding failures all end here as null, the same as an empty or
            // non-2xx response.
            SeldaroLogger.e("StorageLocationNetwork", "create failed: ${e.message}", e)
            onResult(null)
        }
    }

}
