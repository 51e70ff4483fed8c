/*
 * Sends product-price create, update, retrieve and delete requests as JSON POSTs, each with its
 * own Idempotency-Key header, and turns the replies into product prices or a delete flag. It has
 * two sets of methods: callback methods that report through onResult (null or false on failure),
 * and methods that return a Result. Create and update, in both sets, check the reply with
 * isProductPriceSuccessBody before decoding a ProductPrice. Retrieve decodes a list directly, and
 * delete looks only at the HTTP status. Coroutine cancellation is always rethrown rather than
 * reported as a result.
 */
package com.seldaro.commerce.feature.inventory.productPrice.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.core.feature.product.network.CreateProductPriceRequest
import com.seldaro.core.feature.product.network.DeleteProductPriceRequest
import com.seldaro.core.feature.product.network.RetrieveProductPriceRequest
import com.seldaro.core.feature.product.network.UpdateProductPriceRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.safeApiCall
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import org.koin.mp.KoinPlatform

class ProductPriceNetwork : IProductPriceNetwork {

    /**
     * This one Json instance is used for body checks, for decoding, and as the decoder handed to
     * safeApiCall, so every method reads replies with the same settings.
     */
    val json: Json = AppJson.json

    override suspend fun create(request: CreateProductPriceRequest, onResult: (ProductPrice?) -> Unit) {
        // All four operations post to the same path and differ only in the second argument given
        // to getRestApiEndPointFor.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/productPrice/", "CREATE_PRODUCT_PRICE")
        // Set just before onResult, so an exception thrown from inside the callback is rethrown
        // below instead of causing a second onResult(null) call.
        var delivered = false
        try {
            // The key is obtained inside the try, so a failure here is also reported as
            // onResult(null).
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = response.bodyAsText()
            // The blank check runs before the status check, so an error status with an empty body
            // is logged as a missing payload, not as its HTTP code.
            if (text.isBlank()) { SeldaroLogger.e("ProductPriceNetwork", "create: null response or payload"); onResult(null); return }
            if (!response.status.isSuccess()) { SeldaroLogger.e("ProductPriceNetwork", "create: HTTP ${response.status.value}"); onResult(null); return }
            // The body is parsed as an object first; a JSON array or malformed text throws here
            // and ends in onResult(null) through the catch.
            val root = json.decodeFromString(JsonObject.serializer(), text)
            // For example, {"status":"FAILED","_id":"a1"} fails the check and logs status=FAILED.
            if (!isProductPriceSuccessBody(root)) {
                val status = root["status"]?.jsonPrimitive?.contentOrNull
                SeldaroLogger.e("ProductPriceNetwork", "create: server reported failure (status=$status)")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductPriceNetwork", "create: success")
            // The same text is decoded a second time, now as a price, so the price fields must sit
            // at the top level of the reply object.
            val price = json.decodeFromString(ProductPrice.serializer().nullable, text)
            delivered = true
            onResult(price)
        } catch (c: CancellationException) { throw c } catch (t: Throwable) {
            // Only an exception raised by or after the callback reaches this with delivered set,
            // and it goes to the caller untouched.
            if (delivered) throw t
            SeldaroLogger.e("ProductPriceNetwork", "create failed: ${t.message}", t); onResult(null)
        }
    }

    /**
     * Same steps as create; only the endpoint name and the log text differ.
     */
    override suspend fun update(request: UpdateProductPriceRequest, onResult: (ProductPrice?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/productPrice/", "UPDATE_PRODUCT_PRICE")
        var delivered = false
        try {
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (text.isBlank()) { SeldaroLogger.e("ProductPriceNetwork", "update: null response or payload"); onResult(null); return }
            if (!response.status.isSuccess()) { SeldaroLogger.e("ProductPriceNetwork", "update: HTTP ${response.status.value}"); onResult(null); return }
            val root = json.decodeFromString(JsonObject.serializer(), text)
            if (!isProductPriceSuccessBody(root)) {
                val status = root["status"]?.jsonPrimitive?.contentOrNull
                SeldaroLogger.e("ProductPriceNetwork", "update: server reported failure (status=$status)")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductPriceNetwork", "update: success")
            val price = json.decodeFromString(ProductPrice.serializer().nullable, text)
            delivered = true
            onResult(price)
        } catch (c: CancellationException) { throw c } catch (t: Throwable) {
            if (delivered) throw t
            SeldaroLogger.e("ProductPriceNetwork", "update failed: ${t.message}", t); onResult(null)
        }
    }

    /**
     * Unlike create and update, there is no success-body check; the reply must be a JSON array of
     * prices.
     */
    override suspend fun retrieve(request: RetrieveProductPriceRequest, onResult: (List<ProductPrice>?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/productPrice/", "RETRIEVE_PRODUCT_PRICE")
        var delivered = false
        try {
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (text.isBlank()) { SeldaroLogger.e("ProductPriceNetwork", "retrieve: null response or payload"); onResult(null); return }
            if (!response.status.isSuccess()) { SeldaroLogger.e("ProductPriceNetwork", "retrieve: HTTP ${response.status.value}"); onResult(null); return }
            SeldaroLogger.d("ProductPriceNetwork", "retrieve: success")
            // A reply of literal null decodes to null through the nullable serializer, and a JSON
            // object throws, so both end in onResult(null).
            val list = json.decodeFromString(ListSerializer(ProductPrice.serializer()).nullable, text)
            delivered = true
            onResult(list)
        } catch (c: CancellationException) { throw c } catch (t: Throwable) {
            if (delivered) throw t
            SeldaroLogger.e("ProductPriceNetwork", "retrieve failed: ${t.message}", t); onResult(null)
        }
    }

    /**
     * The reply body is never read; the HTTP status alone decides the Boolean.
     */
    override suspend fun delete(request: DeleteProductPriceRequest, onResult: (Boolean) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/productPrice/", "DELETE_PRODUCT_PRICE")
        var delivered = false
        try {
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            if (!response.status.isSuccess()) { SeldaroLogger.e("ProductPriceNetwork", "delete: HTTP ${response.status.value}"); onResult(false); return }
            delivered = true
            onResult(true)
        } catch (c: CancellationException) { throw c } catch (t: Throwable) {
            if (delivered) throw t
            SeldaroLogger.e("ProductPriceNetwork", "delete failed", t); onResult(false)
        }
    }

    // --- Result-returning variants ---

    suspend fun createAsync(request: CreateProductPriceRequest): Result<ProductPrice> {
        // The key is created outside the request lambda, so that block sends this one key however
        // many times it runs.
        val key = IdempotencyKey.fresh()
        // The reply is decoded as a raw object rather than a price, so decodeGuardedPrice can
        // check status and _id before building the price.
        return safeApiCall<JsonObject>("ProductPriceNetwork", "create", json) {
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/productPrice/", "CREATE_PRODUCT_PRICE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
        }.decodeGuardedPrice("create")
    }

    suspend fun updateAsync(request: UpdateProductPriceRequest): Result<ProductPrice> {
        val key = IdempotencyKey.fresh()
        return safeApiCall<JsonObject>("ProductPriceNetwork", "update", json) {
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/productPrice/", "UPDATE_PRODUCT_PRICE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
        }.decodeGuardedPrice("update")
    }

    /** Turns a decoded response object into a [ProductPrice]; a body the server marked as failed
     *  becomes an [ApiError.Server] failure. Failures pass through unchanged. */
    private fun Result<JsonObject>.decodeGuardedPrice(method: String): Result<ProductPrice> =
        if (isFailure) {
            // A failed Result holds only its exception, so reusing it as Result<ProductPrice>
            // passes the same error on with no value to convert.
            @Suppress("UNCHECKED_CAST")
            this as Result<ProductPrice>
        } else runCatching {
            // This cannot throw, because the failure case was handled above.
            val root = getOrThrow()
            if (!isProductPriceSuccessBody(root)) {
                val status = root["status"]?.jsonPrimitive?.contentOrNull
                SeldaroLogger.e("ProductPriceNetwork", "$method: server reported failure (status=$status)")
                // Thrown inside runCatching, so it becomes the failure value; the code is fixed at
                // 200 because the real status is not examined here.
                throw ApiError.Server("server_reported_error", "Server reported failure (status=$status)", 200)
            }
            // The already parsed tree is decoded directly; a missing required field throws and
            // runCatching turns it into a failure.
            json.decodeFromJsonElement<ProductPrice>(root)
        }

    suspend fun retrieveAsync(request: RetrieveProductPriceRequest): Result<List<ProductPrice>> {
        val key = IdempotencyKey.fresh()
        // The reply is decoded straight into a non-null list with no success-body check, unlike
        // the callback retrieve, which accepts a null body.
        return safeApiCall<List<ProductPrice>>("ProductPriceNetwork", "retrieve", json) {
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/productPrice/", "RETRIEVE_PRODUCT_PRICE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
        }
    }

    /** Succeeds with `true` on a 2xx status; any other status becomes an [ApiError.Server] failure. */
    suspend fun deleteAsync(request: DeleteProductPriceRequest): Result<Boolean> =
        try {
            // The key is made inside the try, so an error while getting it becomes a failure
            // Result.
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/productPrice/", "DELETE_PRODUCT_PRICE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            // For example, status 204 gives success(true), while 404 gives an ApiError.Server
            // failure carrying 404.
            if (response.status.isSuccess()) Result.success(true)
            else {
                SeldaroLogger.e("ProductPriceNetwork", "delete: HTTP ${response.status.value}")
                Result.failure(ApiError.Server("delete_failed", "Delete failed (HTTP ${response.status.value})", response.status.value))
            }
        } catch (c: CancellationException) { throw c } catch (t: Throwable) {
            SeldaroLogger.e("ProductPriceNetwork", "delete failed", t); Result.failure(t)
        }

    companion object {
        /**
         * This looks the instance up in the global Koin container, so a ProductPriceNetwork
         * definition must be registered before this is called.
         */
        fun shared(): ProductPriceNetwork = KoinPlatform.getKoin().get()

        /**
         * A body counts as success when it has a non-blank `_id` and its `status` is absent or exactly `"SUCCESS"`.
         */
        internal fun isProductPriceSuccessBody(root: JsonObject): Boolean {
            // A JSON null status gives a null content and counts as absent. A status that is an
            // object or array makes jsonPrimitive throw, which the callers turn into a null or
            // failure result.
            val status = root["status"]?.jsonPrimitive?.contentOrNull
            // The comparison is case-sensitive, so "success" is rejected.
            if (status != null && status != "SUCCESS") return false
            val id = root["_id"]?.jsonPrimitive?.contentOrNull
            // For example, {"_id":"p1"} passes, while {"status":"SUCCESS","_id":" "} fails on the
            // blank id.
            if (id.isNullOrBlank()) return false
            return true
        }
    }
}
