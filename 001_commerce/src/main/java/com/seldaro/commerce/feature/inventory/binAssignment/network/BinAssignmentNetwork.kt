/*
 * Sends bin-assignment operations through one private post helper that takes an explicit
 * serializer for the response type. Each public method names only its operation string and
 * response serializer. post builds the URL, sends JSON, checks the status and body, decodes with
 * the decoder inherited from BaseNetwork, and calls onResult. A delivered flag separates failures
 * that happen before the callback, which become null, from exceptions thrown by the callback,
 * which propagate.
 */
package com.seldaro.commerce.feature.inventory.binAssignment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.location.network.CreateBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.CreateBinAssignmentResponse
import com.seldaro.core.feature.inventory.location.network.DeleteBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.DeleteBinAssignmentResponse
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentResponse
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsByLocationRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsByProductRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsResponse
import com.seldaro.core.feature.inventory.location.network.UpdateBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.UpdateBinAssignmentResponse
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
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

/**
 * HTTP layer for bin assignments: every operation POSTs its request, with a fresh
 * `Idempotency-Key`, to `/api/bin-assignment/` plus the operation. Every failure (blank body,
 * non-2xx status, decode or transport error) is reported as onResult(null).
 */
class BinAssignmentNetwork : BaseNetwork(), IBinAssignmentNetwork {

    companion object {
        /**
         * Resolves the instance from Koin's global container; Koin throws if no definition is
         * registered.
         */
        fun shared(): BinAssignmentNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * The operation string is appended to the bin-assignment base path by getRestApiEndPointFor.
     */
    override suspend fun create(request: CreateBinAssignmentRequest, onResult: (CreateBinAssignmentResponse?) -> Unit) =
        post("create", request, CreateBinAssignmentResponse.serializer(), onResult)

    override suspend fun update(request: UpdateBinAssignmentRequest, onResult: (UpdateBinAssignmentResponse?) -> Unit) =
        post("update", request, UpdateBinAssignmentResponse.serializer(), onResult)

    override suspend fun delete(request: DeleteBinAssignmentRequest, onResult: (DeleteBinAssignmentResponse?) -> Unit) =
        post("delete", request, DeleteBinAssignmentResponse.serializer(), onResult)

    /**
     * The backend operation for a single retrieve is "get", not "retrieve".
     */
    override suspend fun retrieve(request: RetrieveBinAssignmentRequest, onResult: (RetrieveBinAssignmentResponse?) -> Unit) =
        post("get", request, RetrieveBinAssignmentResponse.serializer(), onResult)

    /**
     * Operation names here use hyphens, as in "list-by-location" and "list-by-product".
     */
    override suspend fun listByLocation(
        request: RetrieveBinAssignmentsByLocationRequest,
        onResult: (RetrieveBinAssignmentsResponse?) -> Unit
    ) = post("list-by-location", request, RetrieveBinAssignmentsResponse.serializer(), onResult)

    override suspend fun listByProduct(
        request: RetrieveBinAssignmentsByProductRequest,
        onResult: (RetrieveBinAssignmentsResponse?) -> Unit
    ) = post("list-by-product", request, RetrieveBinAssignmentsResponse.serializer(), onResult)

    /**
     * Q is reified because Ktor's setBody needs the request's type at the call site; R comes from
     * the explicit serializer instead.
     */
    private suspend inline fun <reified Q, R : Any> post(
        operation: String,
        request: Q,
        serializer: KSerializer<R>,
        onResult: (R?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/bin-assignment/", operation)
        // Stays false until decoding succeeds, so the catch can tell whether onResult has already
        // been called.
        var delivered = false
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val responseText = response.bodyAsText()
            // A blank 2xx body and any non-2xx status are handled alike: a 204 with no body logs
            // "create: HTTP 204" and reports null.
            if (responseText.isBlank() || !response.status.isSuccess()) {
                SeldaroLogger.e("BinAssignmentNetwork", "$operation: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a literal JSON null body decode to null instead of
            // throwing; onResult then gets null just as it would for a failure.
            val decoded = decoder.decodeFromString(serializer.nullable, responseText)
            // Set before onResult, so an exception thrown inside the callback is rethrown rather
            // than triggering a second onResult(null).
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            // Cancellation is rethrown so the caller's coroutine stops instead of receiving null.
            if (e is CancellationException) throw e
            if (delivered) throw e
            SeldaroLogger.e("BinAssignmentNetwork", "$operation failed: ${e.message}", e)
            // Anything else thrown before delivery, such as a transport or decode error, is logged
            // and reported once as null.
            onResult(null)
        }
    }
}
