package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.preorder.network.FulfillPreOrderRequest
import com.seldaro.core.feature.preorder.network.PreOrderResponse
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

/**
 * Network access for pre-orders.
 */
class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {

    companion object {
        /**
         * Shared instance resolved from the Koin graph.
         */
        fun shared(): PreOrderNetwork = SeldaroKoin.get()
    }

    /** Posts a pre-order fulfilment request. */
    override suspend fun fulfillPreOrderAsync(request: FulfillPreOrderRequest): Result<PreOrderResponse> {
        // A fresh idempotency key for this call.
        val key = IdempotencyKey.fresh()
        val tag = "PreOrderNetwork"
        val method = "fulfillPreOrder"
        val json = decoder
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/v1/preorders",
                    "/fulfill",
                ),
            ) {
                contentType(ContentType.Application.Json)
                // A new key is made on every call to this method, so calling it again sends a
                // different key and the server cannot match it to the earlier attempt.
                header("Idempotency-Key", key)
                setBody(request)
            }
            val http = (response.status.value).toInt()
            // The body is read before the status check so that error responses can be mapped from
            // their content; a failed read returns its own failure.
            val body = readCappedResponseBody(response, tag = tag, method = method).getOrElse {
                return Result.failure(it)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($http)")
                return Result.failure(apiErrorForErrorBody(statusCode = http, data = body))
            }

            // A 2xx response with a blank body is reported as a server error instead of being
            // handed to the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = http,
                    ),
                )
            }

            try {
                val decoded = json.decodeFromString(PreOrderResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = http,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Propagate cancellation instead of folding it into a failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag = tag, method = method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(messageText = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (t: Throwable) {
            // Any other failure becomes network_error; cancellation has already been rethrown
            // above.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                ),
            )
        }
    }
}
