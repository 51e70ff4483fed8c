package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.preorder.network.PreOrderResponse
import com.seldaro.core.feature.preorder.network.RetrievePreOrderRequest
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

class PreOrderNetwork() : BaseNetwork(), IPreOrderNetwork {

    // Retrieves a pre-order from the server, reads the capped response body
    // and maps every outcome to a Result.
    override suspend fun retrievePreOrderAsync(request: RetrievePreOrderRequest): Result<PreOrderResponse> {
        // A new key is made on every call, so calling this method again sends a different key and
        // the server cannot treat the two calls as one.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PreOrderNetwork"
        val route = "retrievePreOrder"
        val decoder = getDecoder()
        return try {
            val client = seldaroClient
            val url = "${SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/retrieve")}"
            val response: HttpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The body is read before the status is checked, so error responses keep their body. A
            // failed read is returned unchanged through onFailure.
            val errorBody = response.readCappedResponseBody(tag, route)
            errorBody.fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$route: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isNullOrBlank()) {
                        SeldaroLogger.e(tag, "$route: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
                    } else {
                        try {
                            val result = decoder.decodeFromString(PreOrderResponse.serializer(), body)
                            SeldaroLogger.d(tag, "$route: success")
                            Result.success(result)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$route: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
                        }
                    }
                },
                onFailure = { error -> Result.failure(error) }
            )
        } catch (e: CancellationException) {
            // Rethrown before the Throwable catch so a cancelled coroutine is not reported as a
            // network failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, route))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$route timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$route I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$route failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", cause = t))
        }
    }

}
