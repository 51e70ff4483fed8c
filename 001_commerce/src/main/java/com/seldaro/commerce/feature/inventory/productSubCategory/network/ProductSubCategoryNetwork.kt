/*
 * Sends retrieve, create, update and delete requests for sub-categories as JSON POSTs through the
 * shared Ktor client. Each operation comes in two styles. The callback methods report every
 * outcome through onResult and turn every non-cancellation failure into null. The Async methods
 * return a Result whose failure holds an ApiError that tells apart HTTP errors, blank bodies,
 * decode problems, timeouts and I/O errors. Both styles get the endpoint from SeldaroConfig with
 * an operation key, add an Idempotency-Key header and decode with the shared json instance, and
 * both rethrow coroutine cancellation rather than turning it into a result.
 */
package com.seldaro.commerce.feature.inventory.productSubCategory.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.network.DeleteSubCategoryRequest
import com.seldaro.core.feature.inventory.network.DeleteSubCategoryResponse
import com.seldaro.core.feature.productSubCategory.network.CreateProductSubCategoryRequest
import com.seldaro.core.feature.productSubCategory.network.CreateProductSubCategoryResponse
import com.seldaro.core.feature.productSubCategory.network.RetrieveProductSubCategoryRequest
import com.seldaro.core.feature.productSubCategory.network.RetrieveProductSubCategoryResponse
import com.seldaro.core.feature.productSubCategory.network.UpdateProductSubCategoryRequest
import com.seldaro.core.feature.productSubCategory.network.UpdateProductSubCategoryResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Implements IProductSubCategoryNetwork through the callback methods. The Async methods have no
 * override modifier, so they are not interface members and can only be reached through this
 * concrete type, for example via shared().
 */
class ProductSubCategoryNetwork : IProductSubCategoryNetwork {

    /**
     * Shared decoder from AppJson that every decode in this class uses, so its configuration
     * decides which response bodies parse.
     */
    val json: Json = AppJson.json

    /**
     * Delivers the decoded response, or null when the body is blank, the status is not 2xx,
     * decoding fails or any other non-cancellation error occurs. Callers cannot tell these cases
     * apart; only the log shows which one happened.
     */
    override suspend fun retrieve(
        request: RetrieveProductSubCategoryRequest,
        onResult: (RetrieveProductSubCategoryResponse?) -> Unit,
    ) {
        // Resolved outside the try block, so an exception from SeldaroConfig goes to the caller
        // instead of becoming onResult(null). The Async variants resolve it inside their try and
        // turn it into ApiError.Network.
        val apiEndPoint: String = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/sub_category/",
            "RETRIEVE_PRODUCT_SUB_CATEGORY"
        )
        // Set to true only just before the decoded result is passed to onResult. If the callback
        // itself then throws, the catch below rethrows the exception instead of calling
        // onResult(null) a second time.
        var delivered = false
        try {
            // Requested again on every invocation, so a caller that retries by calling retrieve
            // again goes through a new fresh() call rather than reusing an earlier key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(apiEndPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Reads the whole body as text with no size limit, unlike readCappedResponseBody in
            // the Async variants.
            val body = response.bodyAsText()
            // Checked before the status. A non-2xx reply with an empty body is therefore logged as
            // a missing payload, while one with content reaches the HTTP check below; both end in
            // onResult(null).
            if (body.isBlank()) {
                SeldaroLogger.e("ProductSubCategoryNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }
            // Logged for any non-blank body, including the non-2xx case that is handled right
            // after it.
            SeldaroLogger.d("ProductSubCategoryNetwork", "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductSubCategoryNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a body that is literally the JSON value null decode to
            // a null result without throwing. Malformed JSON throws, and the catch below reports
            // it as null.
            val result = json.decodeFromString(RetrieveProductSubCategoryResponse.serializer().nullable, body)
            delivered = true
            onResult(result)
        } catch (t: Throwable) {
            // Cancellation must propagate so the calling coroutine stops; swallowing it here would
            // report it as a failed request.
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("ProductSubCategoryNetwork", "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, with the create key and response type. A null result can also mean
     * the server accepted the create but its reply could not be decoded, because blank, non-2xx
     * and undecodable replies all map to null.
     */
    override suspend fun create(
        request: CreateProductSubCategoryRequest,
        onResult: (CreateProductSubCategoryResponse?) -> Unit,
    ) {
        val apiEndPoint: String = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/sub_category/",
            "CREATE_PRODUCT_SUB_CATEGORY"
        )
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(apiEndPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("ProductSubCategoryNetwork", "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductSubCategoryNetwork", "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductSubCategoryNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Example: a 200 reply whose body is the four characters null produces onResult(null)
            // through the nullable serializer, not an exception.
            val result = json.decodeFromString(CreateProductSubCategoryResponse.serializer().nullable, body)
            delivered = true
            onResult(result)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("ProductSubCategoryNetwork", "create failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as create for updates. The path is the same for every operation here; only the key
     * passed to getRestApiEndPointFor changes.
     */
    override suspend fun update(
        request: UpdateProductSubCategoryRequest,
        onResult: (UpdateProductSubCategoryResponse?) -> Unit,
    ) {
        val apiEndPoint: String = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/sub_category/",
            "UPDATE_PRODUCT_SUB_CATEGORY"
        )
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(apiEndPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("ProductSubCategoryNetwork", "update: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductSubCategoryNetwork", "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductSubCategoryNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val result = json.decodeFromString(UpdateProductSubCategoryResponse.serializer().nullable, body)
            delivered = true
            onResult(result)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("ProductSubCategoryNetwork", "update failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as the other callback methods for deletion. The HTTP verb is still POST, and only
     * the endpoint key selects the operation.
     */
    override suspend fun delete(
        request: DeleteSubCategoryRequest,
        onResult: (DeleteSubCategoryResponse?) -> Unit,
    ) {
        val apiEndPoint: String = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/sub_category/",
            "DELETE_PRODUCT_SUB_CATEGORY"
        )
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(apiEndPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("ProductSubCategoryNetwork", "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductSubCategoryNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductSubCategoryNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // If decoding throws here, delivered is still false, so the catch logs the error and
            // calls onResult(null).
            val result = json.decodeFromString(DeleteSubCategoryResponse.serializer().nullable, body)
            delivered = true
            onResult(result)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("ProductSubCategoryNetwork", "delete failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Returns Result.success with a non-null decoded response, or Result.failure with whatever the
     * capped reader, apiErrorForErrorBody, apiErrorForResponseException or the ApiError
     * constructors below produce.
     */
    suspend fun retrieveAsync(request: RetrieveProductSubCategoryRequest): Result<RetrieveProductSubCategoryResponse> {
        // Requested before the try, so an exception from fresh() goes to the caller instead of
        // being wrapped in a Result.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductSubCategoryNetwork"
        val method = "retrieve"
        return try {
            // Resolved inside the try, so a configuration failure here becomes a network_error
            // failure through the final Throwable catch.
            val apiEndPoint: String = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/sub_category/",
                "RETRIEVE_PRODUCT_SUB_CATEGORY"
            )
            val response: HttpResponse = seldaroClient.post(apiEndPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured before the body is read so every later failure can report the status.
            val httpCode = response.status.value
            // getOrElse returns from the whole function here: if the capped read fails, that
            // failure is returned unchanged and no status check or decoding happens.
            val body = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            // Status comes before the blank check here, the reverse of the callback methods. For
            // example, an empty 404 reaches apiErrorForErrorBody with an empty body instead of
            // being reported as empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // Only 2xx replies get this far, so empty_response always carries a success status,
            // for example 204 with no content.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode)
                )
            }
            // Has its own try so that a parse error on a 2xx reply becomes decode_error with its
            // status. Otherwise it would fall to the outer catch and be reported as network_error.
            try {
                // Non-nullable serializer: a body that is literally null fails here and becomes
                // decode_error, unlike in the callback variant.
                val parsed = json.decodeFromString(RetrieveProductSubCategoryResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (t: CancellationException) {
                // Must come before the Exception catch, because CancellationException is itself an
                // Exception and would otherwise be reported as decode_error.
                throw t
            } catch (t: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${t.message}", t)
                Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${t.message}", status = httpCode)
                )
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: ResponseException) {
            // Reached when the client throws a ResponseException itself instead of returning the
            // response. apiErrorForResponseException converts it using the same tag and method.
            Result.failure(t.apiErrorForResponseException(tag, method))
        } catch (t: HttpRequestTimeoutException) {
            // This catch must stay ahead of the IOException one: Ktor's
            // HttpRequestTimeoutException is an IOException subtype and would otherwise be
            // reported as network_error.
            SeldaroLogger.e(tag, "$method timed out: ${t.message}", t)
            Result.failure(ApiError.Timeout(message = t.message ?: "Request timed out", cause = t))
        } catch (t: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${t.message}", t)
            // Any other I/O failure during the exchange becomes ApiError.Network with code
            // network_error.
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network I/O error", cause = t))
        } catch (t: Throwable) {
            // Catch-all for anything not matched above. It uses the same network_error code as I/O
            // failures, so callers cannot tell the two apart by code alone.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Same pipeline as retrieveAsync for creation. A decode_error failure still carries a 2xx
     * status, which tells the caller the server accepted the request even though its reply could
     * not be parsed.
     */
    suspend fun createAsync(request: CreateProductSubCategoryRequest): Result<CreateProductSubCategoryResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductSubCategoryNetwork"
        val method = "create"
        return try {
            val apiEndPoint: String = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/sub_category/",
                "CREATE_PRODUCT_SUB_CATEGORY"
            )
            val response: HttpResponse = seldaroClient.post(apiEndPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val body = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode)
                )
            }
            try {
                val parsed = json.decodeFromString(CreateProductSubCategoryResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (t: CancellationException) {
                throw t
            } catch (t: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${t.message}", t)
                Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${t.message}", status = httpCode)
                )
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: ResponseException) {
            Result.failure(t.apiErrorForResponseException(tag, method))
        } catch (t: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${t.message}", t)
            Result.failure(ApiError.Timeout(message = t.message ?: "Request timed out", cause = t))
        } catch (t: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network I/O error", cause = t))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Same pipeline as retrieveAsync with the update key and serializer. Each call asks fresh()
     * for its own Idempotency-Key before anything else.
     */
    suspend fun updateAsync(request: UpdateProductSubCategoryRequest): Result<UpdateProductSubCategoryResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductSubCategoryNetwork"
        val method = "update"
        return try {
            val apiEndPoint: String = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/sub_category/",
                "UPDATE_PRODUCT_SUB_CATEGORY"
            )
            val response: HttpResponse = seldaroClient.post(apiEndPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val body = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode)
                )
            }
            try {
                val parsed = json.decodeFromString(UpdateProductSubCategoryResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (t: CancellationException) {
                throw t
            } catch (t: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${t.message}", t)
                Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${t.message}", status = httpCode)
                )
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: ResponseException) {
            Result.failure(t.apiErrorForResponseException(tag, method))
        } catch (t: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${t.message}", t)
            Result.failure(ApiError.Timeout(message = t.message ?: "Request timed out", cause = t))
        } catch (t: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network I/O error", cause = t))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Same pipeline as retrieveAsync for deletion. Because of the blank-body check, a 2xx reply
     * with no content counts as a failure, so a delete only succeeds when the server returns a
     * decodable JSON body.
     */
    suspend fun deleteAsync(request: DeleteSubCategoryRequest): Result<DeleteSubCategoryResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductSubCategoryNetwork"
        val method = "delete"
        return try {
            val apiEndPoint: String = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/sub_category/",
                "DELETE_PRODUCT_SUB_CATEGORY"
            )
            val response: HttpResponse = seldaroClient.post(apiEndPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val body = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode)
                )
            }
            try {
                val parsed = json.decodeFromString(DeleteSubCategoryResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (t: CancellationException) {
                throw t
            } catch (t: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${t.message}", t)
                Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${t.message}", status = httpCode)
                )
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: ResponseException) {
            Result.failure(t.apiErrorForResponseException(tag, method))
        } catch (t: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${t.message}", t)
            Result.failure(ApiError.Timeout(message = t.message ?: "Request timed out", cause = t))
        } catch (t: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network I/O error", cause = t))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    companion object {
        /**
         * Looks up the instance in the global Koin container, so Koin must be started with a
         * ProductSubCategoryNetwork definition before this is called. Whether each call returns
         * the same object depends on that definition.
         */
        fun shared(): ProductSubCategoryNetwork {
            return KoinPlatform.getKoin().get()
        }
    }
}
