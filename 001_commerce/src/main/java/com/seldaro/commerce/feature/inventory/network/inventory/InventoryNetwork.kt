/*
 * Sends four inventory operations (retrieve, create, update, delete) as JSON POSTs to one REST
 * path through a shared client. The operations differ only in the configuration key used to build
 * the URL and in their request and response types. Each operation has two forms: a callback form
 * that reports every failure as a single null, and a Result-returning form that maps each kind of
 * failure to its own ApiError. Both forms serialize the request as the body, read the reply as
 * text, check it, and decode it with the decoder inherited from BaseNetwork. Coroutine
 * cancellation is always rethrown rather than turned into a result, and instances are looked up
 * from Koin's root scope through shared().
 */
package com.seldaro.commerce.feature.inventory.network.inventory

import com.seldaro.core.feature.inventory.inventory.network.CreateInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.CreateInventoryResponse
import com.seldaro.core.feature.inventory.inventory.network.DeleteInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.DeleteInventoryResponse
import com.seldaro.core.feature.inventory.inventory.network.RetrieveInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.RetrieveInventoryResponse
import com.seldaro.core.feature.inventory.inventory.network.UpdateInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.UpdateInventoryResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Network transport for inventory REST endpoints.
 */
public class InventoryNetwork: BaseNetwork(), IInventoryNetwork {

    /**
     * Calls onResult at most once: with the decoded reply, or with null for a blank body, a
     * non-2xx status, a decode failure or a transport error. An exception thrown by onResult
     * itself after a successful decode propagates to the caller instead.
     */
    override suspend fun retrieve(
        request: RetrieveInventoryRequest,
        onResult: (RetrieveInventoryResponse?) -> Unit
    ) {
        val tag = "InventoryNetwork"
        // Builds the endpoint from the shared config using the store_inventory path and an
        // operation key. All four operations use the same path and differ only in this key.
        val url = com.seldaro.core.constant.SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/store_inventory/", "RETRIEVE_PRODUCT_INVENTORY")
        // Set just before the success callback, so the catch block can tell a failure in the
        // request or decode apart from one thrown inside onResult.
        var delivered = false
        try {
            val response: HttpResponse = com.seldaro.core.network.rest.seldaroClient.preparePost(url) {
                contentType(ContentType.Application.Json)
                // Writes the request object as the body, which the JSON content type set above
                // declares as JSON.
                setBody(request)
            }.execute()
            // Reads the whole reply as text, whatever the status, before either check below.
            val body = response.bodyAsText()
            // The blank check runs before the status check, so an error status with an empty body
            // also ends here. Both paths deliver null; only the log message differs.
            if (body.isBlank()) {
                com.seldaro.core.log.SeldaroLogger.e(tag, "retrieve: null response or payload")
                onResult(null)
                return
            }
            com.seldaro.core.log.SeldaroLogger.d(tag, "retrieve: success")
            if (!response.status.isSuccess()) {
                com.seldaro.core.log.SeldaroLogger.e(tag, "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The target type is nullable, so the callback can receive null even for a 2xx reply
            // when the payload decodes to null.
            val decoded = decoder.decodeFromString<RetrieveInventoryResponse?>(body)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            // Cancellation must keep propagating. Turning it into onResult(null) would let a
            // cancelled caller carry on as if the request had simply failed.
            if (t is kotlinx.coroutines.CancellationException) throw t
            // Example: the decode succeeds, delivered becomes true, then onResult throws.
            // Rethrowing here keeps onResult from being called a second time with null. If the
            // decode throws instead, delivered is still false and the lines below report null.
            if (delivered) throw t
            com.seldaro.core.log.SeldaroLogger.e(tag, "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, using the create operation key and CreateInventoryResponse as the
     * decode target.
     */
    override suspend fun create(
        request: CreateInventoryRequest,
        onResult: (CreateInventoryResponse?) -> Unit
    ) {
        val tag = "InventoryNetwork"
        val url = com.seldaro.core.constant.SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/store_inventory/", "CREATE_PRODUCT_INVENTORY")
        // Guards against a second callback exactly as in retrieve.
        var delivered = false
        try {
            val response: HttpResponse = com.seldaro.core.network.rest.seldaroClient.preparePost(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }.execute()
            val body = response.bodyAsText()
            if (body.isBlank()) {
                com.seldaro.core.log.SeldaroLogger.e(tag, "create: null response or payload")
                onResult(null)
                return
            }
            com.seldaro.core.log.SeldaroLogger.d(tag, "create: success")
            // A non-2xx create with a non-blank body, such as a validation error, is reported only
            // as null; the status appears in the log alone.
            if (!response.status.isSuccess()) {
                com.seldaro.core.log.SeldaroLogger.e(tag, "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = decoder.decodeFromString<CreateInventoryResponse?>(body)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is kotlinx.coroutines.CancellationException) throw t
            if (delivered) throw t
            com.seldaro.core.log.SeldaroLogger.e(tag, "create failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, using the update operation key and UpdateInventoryResponse.
     */
    override suspend fun update(
        request: UpdateInventoryRequest,
        onResult: (UpdateInventoryResponse?) -> Unit
    ) {
        val tag = "InventoryNetwork"
        val url = com.seldaro.core.constant.SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/store_inventory/", "UPDATE_PRODUCT_INVENTORY")
        var delivered = false
        try {
            val response: HttpResponse = com.seldaro.core.network.rest.seldaroClient.preparePost(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }.execute()
            val body = response.bodyAsText()
            if (body.isBlank()) {
                com.seldaro.core.log.SeldaroLogger.e(tag, "update: null response or payload")
                onResult(null)
                return
            }
            com.seldaro.core.log.SeldaroLogger.d(tag, "update: success")
            if (!response.status.isSuccess()) {
                com.seldaro.core.log.SeldaroLogger.e(tag, "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A decode failure here jumps to the catch block while delivered is still false, so
            // the callback receives null.
            val decoded = decoder.decodeFromString<UpdateInventoryResponse?>(body)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is kotlinx.coroutines.CancellationException) throw t
            if (delivered) throw t
            com.seldaro.core.log.SeldaroLogger.e(tag, "update failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, using the delete operation key and DeleteInventoryResponse.
     */
    override suspend fun delete(
        request: DeleteInventoryRequest,
        onResult: (DeleteInventoryResponse?) -> Unit
    ) {
        val tag = "InventoryNetwork"
        val url = com.seldaro.core.constant.SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/store_inventory/", "DELETE_PRODUCT_INVENTORY")
        var delivered = false
        try {
            val response: HttpResponse = com.seldaro.core.network.rest.seldaroClient.preparePost(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }.execute()
            val body = response.bodyAsText()
            if (body.isBlank()) {
                com.seldaro.core.log.SeldaroLogger.e(tag, "delete: null response or payload")
                onResult(null)
                return
            }
            com.seldaro.core.log.SeldaroLogger.d(tag, "delete: success")
            if (!response.status.isSuccess()) {
                com.seldaro.core.log.SeldaroLogger.e(tag, "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = decoder.decodeFromString<DeleteInventoryResponse?>(body)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            // Rethrows cancellation before the delivered check, so a cancelled delete never
            // reaches the callback.
            if (t is kotlinx.coroutines.CancellationException) throw t
            if (delivered) throw t
            com.seldaro.core.log.SeldaroLogger.e(tag, "delete failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Returns success only for a 2xx status with a non-blank body that decodes. Otherwise it
     * returns a failure holding an ApiError chosen by the point where the call stopped.
     * Cancellation is rethrown, never wrapped.
     */
    suspend fun retrieveAsync(request: RetrieveInventoryRequest): Result<RetrieveInventoryResponse> {
        val tag = "InventoryNetwork"
        val method = "retrieve"
        val json = decoder
        return try {
            val url = com.seldaro.core.constant.SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/store_inventory/", "RETRIEVE_PRODUCT_INVENTORY")
            val response: HttpResponse = com.seldaro.core.network.rest.seldaroClient.preparePost(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }.execute()
            val status = response.status.value
            // readCappedResponseBody returns a Result. The getOrElse lambda returns from
            // retrieveAsync itself (a non-local return from an inline lambda), so a read failure
            // becomes this method's failure without reaching the status checks below.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            // Unlike the callback form, this form checks the status before blankness. A 500 with
            // an empty body goes to apiErrorForErrorBody(500, ""), not to empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                Result.failure(apiErrorForErrorBody(status, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(com.seldaro.core.error.ApiError.Server("empty_response", "Server returned empty response", status))
            } else {
                try {
                    val decoded = json.decodeFromString<RetrieveInventoryResponse>(body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (ce: kotlinx.coroutines.CancellationException) {
                    throw ce
                } catch (ex: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${ex.message}", ex)
                    // A decode failure on a successful status becomes a Server error with code
                    // decode_error and the original status, which separates a malformed reply from
                    // a transport fault.
                    Result.failure(com.seldaro.core.error.ApiError.Server("decode_error", "Response could not be decoded: ${ex.message}", status))
                }
            }
        } catch (ce: kotlinx.coroutines.CancellationException) {
            // Cancellation is caught first because the final Throwable clause would otherwise
            // absorb it.
            throw ce
        } catch (e: io.ktor.client.plugins.ResponseException) {
            // Mapping is delegated entirely to apiErrorForResponseException, and no log line is
            // written in this branch, unlike the branches below.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
            // Ktor's HttpRequestTimeoutException is itself an IOException, so this clause has to
            // stay above the IOException clause for timeouts to map to ApiError.Timeout.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: java.io.IOException) {
            // Other I/O failures become a Network error with code network_error, with a fixed
            // message used when the exception has none.
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Catch-all: anything else thrown inside the try, including failures in URL lookup or
            // request serialization, is also reported as network_error. Callers cannot tell those
            // apart from I/O failures by code alone.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(com.seldaro.core.error.ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same flow as retrieveAsync, using the create operation key and CreateInventoryResponse.
     */
    suspend fun createAsync(request: CreateInventoryRequest): Result<CreateInventoryResponse> {
        val tag = "InventoryNetwork"
        val method = "create"
        val json = decoder
        return try {
            val url = com.seldaro.core.constant.SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/store_inventory/", "CREATE_PRODUCT_INVENTORY")
            val response: HttpResponse = com.seldaro.core.network.rest.seldaroClient.preparePost(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }.execute()
            val status = response.status.value
            // As in retrieveAsync, a failed body read returns from createAsync immediately,
            // carrying the error from readCappedResponseBody.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                Result.failure(apiErrorForErrorBody(status, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(com.seldaro.core.error.ApiError.Server("empty_response", "Server returned empty response", status))
            } else {
                try {
                    val decoded = json.decodeFromString<CreateInventoryResponse>(body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (ce: kotlinx.coroutines.CancellationException) {
                    throw ce
                } catch (ex: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${ex.message}", ex)
                    Result.failure(com.seldaro.core.error.ApiError.Server("decode_error", "Response could not be decoded: ${ex.message}", status))
                }
            }
        } catch (ce: kotlinx.coroutines.CancellationException) {
            throw ce
        } catch (e: io.ktor.client.plugins.ResponseException) {
            // Same exception-to-error mapping as retrieveAsync. The clause order has the same
            // constraints: cancellation first, timeout before IOException, Throwable last.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(com.seldaro.core.error.ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same flow as retrieveAsync, using the update operation key and UpdateInventoryResponse.
     */
    suspend fun updateAsync(request: UpdateInventoryRequest): Result<UpdateInventoryResponse> {
        val tag = "InventoryNetwork"
        val method = "update"
        val json = decoder
        return try {
            val url = com.seldaro.core.constant.SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/store_inventory/", "UPDATE_PRODUCT_INVENTORY")
            val response: HttpResponse = com.seldaro.core.network.rest.seldaroClient.preparePost(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }.execute()
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                // The error body is handed to apiErrorForErrorBody, so any server detail in a
                // non-2xx reply can reach the caller, unlike the callback form.
                Result.failure(apiErrorForErrorBody(status, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(com.seldaro.core.error.ApiError.Server("empty_response", "Server returned empty response", status))
            } else {
                try {
                    val decoded = json.decodeFromString<UpdateInventoryResponse>(body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (ce: kotlinx.coroutines.CancellationException) {
                    throw ce
                } catch (ex: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${ex.message}", ex)
                    Result.failure(com.seldaro.core.error.ApiError.Server("decode_error", "Response could not be decoded: ${ex.message}", status))
                }
            }
        } catch (ce: kotlinx.coroutines.CancellationException) {
            throw ce
        } catch (e: io.ktor.client.plugins.ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(com.seldaro.core.error.ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same flow as retrieveAsync, using the delete operation key and DeleteInventoryResponse.
     */
    suspend fun deleteAsync(request: DeleteInventoryRequest): Result<DeleteInventoryResponse> {
        val tag = "InventoryNetwork"
        val method = "delete"
        val json = decoder
        return try {
            val url = com.seldaro.core.constant.SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/store_inventory/", "DELETE_PRODUCT_INVENTORY")
            val response: HttpResponse = com.seldaro.core.network.rest.seldaroClient.preparePost(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }.execute()
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                Result.failure(apiErrorForErrorBody(status, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(com.seldaro.core.error.ApiError.Server("empty_response", "Server returned empty response", status))
            } else {
                try {
                    // The decode target is non-nullable here, so a payload that decodes to null is
                    // not passed through as success.
                    val decoded = json.decodeFromString<DeleteInventoryResponse>(body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (ce: kotlinx.coroutines.CancellationException) {
                    throw ce
                } catch (ex: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${ex.message}", ex)
                    Result.failure(com.seldaro.core.error.ApiError.Server("decode_error", "Response could not be decoded: ${ex.message}", status))
                }
            }
        } catch (ce: kotlinx.coroutines.CancellationException) {
            throw ce
        } catch (e: io.ktor.client.plugins.ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(com.seldaro.core.error.ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    public companion object {
        /**
         * Resolves the instance registered in Koin's root scope. Koin must be started with an
         * InventoryNetwork definition before this is called, otherwise the lookup throws. Whether
         * repeated calls return the same object depends on how that definition is declared.
         */
        public fun shared(): InventoryNetwork {
            return org.koin.mp.KoinPlatform.getKoin().scopeRegistry.rootScope.get<InventoryNetwork>()
        }
    }
}
