package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.transferOrder.network.RetrieveTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderDetailResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

// Network calls for transfer orders.
class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {

    // Posts the retrieve request, reads the reply and maps every failure to a Result.
    override suspend fun retrieveAsync(
        request: RetrieveTransferOrderRequest
    ): Result<TransferOrderDetailResponse> {

        // Idempotency-Key: generate a fresh one and forward it.
        val idempotencyKey = IdempotencyKey.fresh()
        val _docMethod = "retrieve"
        val json = decoder

        return try {

            val endPoint =
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/warehouse/transfer-order/",
                    "get"
                )

            val client = seldaroClient

            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                // A new key is made for each call to retrieveAsync.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The body is read before the status check so a non-2xx reply can still give its body
            // to apiErrorForErrorBody. A failed read is returned unchanged.
            val responseBody = readCappedResponseBody(response, TAG, _docMethod)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {

                SeldaroLogger.e(
                    tag = TAG,
                    message = "$_docMethod: HTTP error (${response.status.value})"
                )

                return Result.failure(
                    apiErrorForErrorBody(response.status.value, responseBody)
                )
            }

            // Reject a blank body.
            if (responseBody.isBlank()) {
                // Only reached on 2xx, so a blank error body still goes through
                // apiErrorForErrorBody above.
                SeldaroLogger.e(TAG, "$_docMethod: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", statusCode = response.status.value)
                )
            }

            try {

                val data = json.decodeFromString<TransferOrderDetailResponse>(responseBody)

                SeldaroLogger.d(
                    tag = TAG,
                    message = "$_docMethod: success"
                )

                Result.success(data)

            } catch (cancellationException: CancellationException) {

                // Rethrown so the Exception catch below does not turn cancellation into a
                // decode_error.
                throw cancellationException

            } catch (serializationException: Exception) {

                // Any decode exception on a 2xx reply becomes a Server error that keeps the HTTP
                // status, so callers can tell it apart from a transport failure.
                SeldaroLogger.e(
                    tag = TAG,
                    message = "$_docMethod: 2xx body failed to decode: ${serializationException.message}",
                    throwable = serializationException
                )

                Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${serializationException.message}", statusCode =  response.status.value)
                )
            }

        } catch (cancellationException: CancellationException) {

            // Cancellation must be rethrown before the Throwable catch below, or a cancelled
            // coroutine would come back as an ordinary Network failure.
            throw cancellationException

        } catch (exception: ResponseException) {

            // Non-2xx responses can also surface here as a ResponseException.
            Result.failure(
                apiErrorForResponseException(exception, TAG, _docMethod)
            )

        } catch (exception: HttpRequestTimeoutException) {

            // This catch must stay above the IOException one: in Ktor on the JVM a timeout is an
            // I/O exception, and the broader catch would map it to Network instead of Timeout.
            SeldaroLogger.e(
                tag = TAG,
                message = "$_docMethod timed out: ${exception.message}",
                throwable = exception
             )

            Result.failure(
                ApiError.Timeout(message = exception.message ?: "Request timed out", cause = exception)
            )

        } catch (exception: IOException) {

            SeldaroLogger.e(
                tag = TAG,
                message = "$_docMethod I/O error: ${exception.message}",
                throwable = exception
            )

            Result.failure(
                ApiError.Network(code = "network_error", message = exception.message ?: "Network I/O error", cause = exception)
            )

        } catch (throwable: Throwable) {

            // Any exception that is not cancellation ends here, so this method never throws
            // anything else.
            SeldaroLogger.e(
                tag = TAG,
                message = "$_docMethod failed: ${throwable.message}",
                throwable = throwable
            )

            Result.failure(
                ApiError.Network(code = "network_error", message = throwable.message ?: "Network request failed", cause = throwable)
            )
        }
    }

    companion object {
        private const val TAG = "TransferOrderNetwork"
    }
}
