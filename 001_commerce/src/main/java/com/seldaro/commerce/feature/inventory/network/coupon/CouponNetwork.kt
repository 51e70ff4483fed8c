/*
 * Sends coupon retrieve, create, update and delete calls as JSON POSTs over the shared Ktor
 * client, in two styles. The callback methods pass the decoded response or null to onResult, so
 * every failure becomes null. The Async methods return a Result whose failure holds an ApiError
 * for an HTTP error, an empty body, a decode error, a timeout or a network failure. Both styles
 * get the URL from SeldaroConfig using the same base path plus an operation key, so the four
 * operations differ only in that key and in their request and response types. Instances come from
 * Koin through shared().
 */
package com.seldaro.commerce.feature.inventory.network.coupon

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.coupon.network.CreateCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.CreateCouponResponse
import com.seldaro.core.feature.inventory.coupon.network.RetrieveCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.RetrieveCouponResponse
import com.seldaro.core.feature.inventory.coupon.network.UpdateCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.UpdateCouponResponse
import com.seldaro.core.feature.inventory.network.DeleteCouponRequest
import com.seldaro.core.feature.inventory.network.DeleteCouponResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Inventory Coupon Network — Ktor REST (POST + JSON).
 */


class CouponNetwork: ICouponNetwork, BaseNetwork() {

    /**
     * Shared JSON configuration used only by the Async methods to decode 2xx bodies; the callback
     * methods decode with decoder instead.
     */
    val json: Json = AppJson.json

    /**
     * Callback form of retrieve. onResult receives the decoded response, or null when the body is
     * blank, the status is not 2xx, the body is JSON null, or the request or decoding throws. The
     * URL lookup sits outside the try, so an exception from it reaches the caller instead of
     * onResult.
     */
    override suspend fun retrieve(request: RetrieveCouponRequest, onResult: (RetrieveCouponResponse?) -> Unit) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/coupon/", "RETRIEVE_PRODUCT_COUPON")
        // Set only after decoding succeeds. The catch block uses it to tell a failure in the
        // request or decoding, which is reported as null, from an exception thrown by onResult
        // itself, which is rethrown so the callback is not called a second time with null.
        var delivered = false
        try {
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Reads the whole body with no size cap, unlike the Async methods, which read it
            // through readCappedResponseBody.
            val raw = response.bodyAsText()
            // The blank check runs before the status check, so a non-2xx reply with an empty body
            // is logged as a null payload rather than as an HTTP error; either way onResult gets
            // null.
            if (raw.isNullOrBlank()) {
                SeldaroLogger.e("CouponNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("CouponNetwork", "retrieve: success")
            // A non-2xx reply with a non-blank body, for example a 500 carrying an error JSON, is
            // dropped here and reported as null without its content being read.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CouponNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a body of literal null decode to a null result rather
            // than throwing, so onResult(null) can also mean the server answered 2xx with null.
            // Malformed JSON throws and lands in the catch.
            val result = decoder.decodeFromString(RetrieveCouponResponse.serializer().nullable, raw)
            delivered = true
            onResult(result)
        } catch (t: Throwable) {
            // java.util.concurrent.CancellationException is the type behind coroutine cancellation
            // on the JVM, so rethrowing it lets cancellation propagate instead of becoming a null
            // result.
            if (t is CancellationException) throw t
            // Reaching here with delivered set means onResult itself threw, and rethrowing keeps
            // that exception visible to the caller.
            if (delivered) throw t
            SeldaroLogger.e("CouponNetwork", "retrieve failed: ${t.message}", t)
            // Network errors, timeouts and decode failures all end here as a single null, with the
            // cause recorded only in the log.
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, using the create operation key and types: a blank body, a non-2xx
     * status, JSON null or a thrown failure yields null, and an exception from onResult after
     * delivery is rethrown.
     */
    override suspend fun create(request: CreateCouponRequest, onResult: (CreateCouponResponse?) -> Unit) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/coupon/", "CREATE_PRODUCT_COUPON")
        var delivered = false
        try {
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val raw = response.bodyAsText()
            if (raw.isNullOrBlank()) {
                SeldaroLogger.e("CouponNetwork", "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("CouponNetwork", "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CouponNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val result = decoder.decodeFromString(CreateCouponResponse.serializer().nullable, raw)
            delivered = true
            onResult(result)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("CouponNetwork", "create failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, using the update operation key and the update request and response
     * types.
     */
    override suspend fun update(request: UpdateCouponRequest, onResult: (UpdateCouponResponse?) -> Unit) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/coupon/", "UPDATE_PRODUCT_COUPON")
        var delivered = false
        try {
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val raw = response.bodyAsText()
            if (raw.isNullOrBlank()) {
                SeldaroLogger.e("CouponNetwork", "update: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("CouponNetwork", "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CouponNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val result = decoder.decodeFromString(UpdateCouponResponse.serializer().nullable, raw)
            delivered = true
            onResult(result)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("CouponNetwork", "update failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, using the delete operation key; the delete is also sent as a POST
     * with the request as the JSON body.
     */
    override suspend fun delete(request: DeleteCouponRequest, onResult: (DeleteCouponResponse?) -> Unit) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/coupon/", "DELETE_PRODUCT_COUPON")
        var delivered = false
        try {
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val raw = response.bodyAsText()
            if (raw.isNullOrBlank()) {
                SeldaroLogger.e("CouponNetwork", "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("CouponNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CouponNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val result = decoder.decodeFromString(DeleteCouponResponse.serializer().nullable, raw)
            delivered = true
            onResult(result)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("CouponNetwork", "delete failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Result-returning retrieve. Unlike the callback form, the URL lookup is inside the try, the
     * status is checked before the body is tested for blankness, and every failure becomes an
     * ApiError instead of null. A 404 with an error JSON body yields apiErrorForErrorBody(404,
     * body). A 200 with an empty body yields Server "empty_response" with code 200. A 200 whose
     * body is null fails with "decode_error", because the serializer here is not nullable.
     */
    suspend fun retrieveAsync(request: RetrieveCouponRequest): Result<RetrieveCouponResponse> {
        val tag = "CouponNetwork"; val apiName = "retrieve"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/coupon/", "RETRIEVE_PRODUCT_COUPON")
            val response = seldaroClient.post(url) { contentType(ContentType.Application.Json); setBody(request) }
            val code = response.status.value
            // getOrElse is inline, so the return inside its lambda exits retrieveAsync with the
            // failure from readCappedResponseBody before any status check. On success, raw is the
            // body text.
            val raw = response.readCappedResponseBody(tag, apiName).getOrElse { return Result.failure(it) }
            // The error body is passed to apiErrorForErrorBody together with the status code, so
            // the returned ApiError is built from both.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$apiName: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, raw))
            } else if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$apiName: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            } else {
                try {
                    val data = json.decodeFromString(RetrieveCouponResponse.serializer(), raw)
                    SeldaroLogger.d(tag, "$apiName: success")
                    Result.success(data)
                } catch (ce: CancellationException) { throw ce } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$apiName: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Ktor raises ResponseException for non-2xx statuses only when the client is set to
            // validate them. When it does, apiErrorForResponseException builds the ApiError and
            // also receives tag and apiName.
            Result.failure(apiErrorForResponseException(e, tag, apiName))
        } catch (e: HttpRequestTimeoutException) {
            // HttpRequestTimeoutException is an IOException in Ktor, so this clause must stay
            // above the IOException clause; otherwise timeouts would be reported as generic
            // network errors.
            SeldaroLogger.e(tag, "$apiName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Other I/O failures, such as a dropped connection, become ApiError.Network with code
            // "network_error", with a fixed message used when the exception has none.
            SeldaroLogger.e(tag, "$apiName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Catch-all for anything else, including errors from the URL lookup or request setup.
            // It uses the same "network_error" code as I/O failures, so the code alone does not
            // tell these cases apart.
            SeldaroLogger.e(tag, "$apiName failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Result-returning create, with the same steps and error mapping as retrieveAsync but the
     * create operation key and types.
     */
    suspend fun createAsync(request: CreateCouponRequest): Result<CreateCouponResponse> {
        val tag = "CouponNetwork"; val apiName = "create"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/coupon/", "CREATE_PRODUCT_COUPON")
            val response = seldaroClient.post(url) { contentType(ContentType.Application.Json); setBody(request) }
            val code = response.status.value
            val raw = response.readCappedResponseBody(tag, apiName).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$apiName: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, raw))
            } else if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$apiName: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            } else {
                try {
                    val data = json.decodeFromString(CreateCouponResponse.serializer(), raw)
                    SeldaroLogger.d(tag, "$apiName: success")
                    Result.success(data)
                } catch (ce: CancellationException) { throw ce } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$apiName: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, apiName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$apiName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$apiName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$apiName failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Result-returning update, with the same steps and error mapping as retrieveAsync but the
     * update key and types.
     */
    suspend fun updateAsync(request: UpdateCouponRequest): Result<UpdateCouponResponse> {
        val tag = "CouponNetwork"; val apiName = "update"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/coupon/", "UPDATE_PRODUCT_COUPON")
            val response = seldaroClient.post(url) { contentType(ContentType.Application.Json); setBody(request) }
            val code = response.status.value
            val raw = response.readCappedResponseBody(tag, apiName).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$apiName: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, raw))
            } else if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$apiName: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            } else {
                try {
                    val data = json.decodeFromString(UpdateCouponResponse.serializer(), raw)
                    SeldaroLogger.d(tag, "$apiName: success")
                    Result.success(data)
                } catch (ce: CancellationException) { throw ce } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$apiName: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, apiName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$apiName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$apiName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$apiName failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Result-returning delete, with the same steps and error mapping as retrieveAsync. A 2xx reply
     * must carry a decodable DeleteCouponResponse body, or the call fails with "empty_response" or
     * "decode_error".
     */
    suspend fun deleteAsync(request: DeleteCouponRequest): Result<DeleteCouponResponse> {
        val tag = "CouponNetwork"; val apiName = "delete"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/coupon/", "DELETE_PRODUCT_COUPON")
            val response = seldaroClient.post(url) { contentType(ContentType.Application.Json); setBody(request) }
            val code = response.status.value
            val raw = response.readCappedResponseBody(tag, apiName).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$apiName: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, raw))
            } else if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$apiName: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            } else {
                try {
                    val data = json.decodeFromString(DeleteCouponResponse.serializer(), raw)
                    SeldaroLogger.d(tag, "$apiName: success")
                    Result.success(data)
                } catch (ce: CancellationException) { throw ce } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$apiName: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, apiName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$apiName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$apiName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$apiName failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    companion object {
        /**
         * Resolves the instance from the global Koin container on every call. Whether callers
         * share one object depends on how CouponNetwork is declared there, and the call throws if
         * no definition for it is registered.
         */
        fun shared(): CouponNetwork = KoinPlatform.getKoin().get()
    }
}
