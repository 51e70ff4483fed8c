package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.product.network.CreateProductRequest
import com.seldaro.core.feature.product.network.CreateProductResponse
import com.seldaro.core.feature.product.network.UpdateProductRequest
import com.seldaro.core.feature.product.network.UpdateProductResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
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
import kotlinx.serialization.json.Json

// Posts product create and update requests to the inventory API and passes the decoded
// response (or null on any failure) to a callback.
class ProductNetwork : IProductNetwork {

    val json: Json = AppJson.json

    override suspend fun create(request: CreateProductRequest, onResult: (CreateProductResponse?) -> Unit) {
        // The URL is resolved outside runCatching, so an exception here reaches the caller rather
        // than becoming onResult(null).
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "CREATE_PRODUCT")
        // runCatching also catches coroutine cancellation, so onFailure rethrows
        // CancellationException to let cancellation propagate instead of reporting null.
        runCatching {
            // Every call makes a new key, so calling create again is sent as a separate request,
            // not a replay.
            val key = IdempotencyKey.fresh()
            val client = seldaroClient
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val body = response.bodyAsText()
            // The empty body is checked before the status, so an error status with no body takes
            // this branch.
            if (body.isBlank()) {
                SeldaroLogger.e("ProductNetwork", "create: null response or payload")
                onResult(null)
                // runCatching is inline, so this return leaves create itself and onFailure is not
                // run.
                return
            }
            SeldaroLogger.d("ProductNetwork", "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer turns a JSON null body into null, while a malformed body
            // throws and ends in onFailure.
            onResult(json.decodeFromString(CreateProductResponse.serializer().nullable, body))
        }.onFailure { error ->
            if (error is CancellationException) throw error
            SeldaroLogger.e("ProductNetwork", "create failed: ${error.message}", error)
            onResult(null)
        }
    }

    override suspend fun update(request: UpdateProductRequest, onResult: (UpdateProductResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "UPDATE_PRODUCT")
        runCatching {
            // Every call makes a new key, as in create.
            val key = IdempotencyKey.fresh()
            val client = seldaroClient
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("ProductNetwork", "update: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductNetwork", "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString(UpdateProductResponse.serializer().nullable, body))
        }.onFailure { error ->
            if (error is CancellationException) throw error
            SeldaroLogger.e("ProductNetwork", "update failed: ${error.message}", error)
            onResult(null)
        }
    }

}
