package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.subscription.network.PlanResponse
import com.seldaro.core.feature.subscription.network.UpdatePlanRequest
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {
    private val json: Json = AppJson.json

    /**
     * Updates the subscription plan.
     *
     * POST `/api/subscription-plan/`
     *
     * A fresh `Idempotency-Key` header is generated per call.
     */
    override suspend fun updatePlanAsync(
        request: UpdatePlanRequest
    ): Result<PlanResponse> {
        // The key is made once per call, outside the try, so every attempt inside this call shares
        // it. Calling the method again to retry sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CommerceSubscriptionNetwork"
        val methodName = "updatePlan"
        return try {
            val client = seldaroClient
            val fullUrl = SeldaroConfig.shared().getRestApiEndPointFor(
                endPoint = "/api/subscription-plan/",
                endPointTitle = "UPDATE"
            )
            val response: HttpResponse = client.post(fullUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // A failed body read is returned as is
            val body = response.readCappedResponseBody(tag, methodName)
                .getOrElse { return Result.failure(it) }

            if (response.status.isSuccess()) {
                // A 2xx with a blank body is a failure, so success always carries a decoded
                // PlanResponse.
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$methodName: blank response body")
                    Result.failure(
                        ApiError.Server(
                            errorCode = "empty_response",
                            message = "Server returned empty response",
                            statusCode = statusCode
                        )
                    )
                } else {
                    try {
                        val decoded = json.decodeFromString<PlanResponse>(body)
                        SeldaroLogger.d(tag, "$methodName: success")
                        Result.success(decoded)
                    } catch (error: CancellationException) {
                        // This rethrow keeps cancellation during decoding from being reported as a
                        // decode_error.
                        throw error
                    } catch (error: Exception) {
                        SeldaroLogger.e(
                            tag,
                            "$methodName: 2xx body failed to decode: ${error.message}",
                            error
                        )
                        Result.failure(
                            ApiError.Server(
                                errorCode = "decode_error",
                                message = "Response could not be decoded: ${error.message}",
                                statusCode = statusCode
                            )
                        )
                    }
                }
            } else {
                SeldaroLogger.e(tag, "$methodName: HTTP error ($statusCode)")
                // The body is passed on even when it is blank.
                Result.failure(apiErrorForErrorBody(statusCode, body))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown ahead of the Throwable catch-all below. Otherwise a
            // cancelled coroutine would come back as a failed Result.
            throw e
        } catch (e: ResponseException) {
            // This covers non-2xx responses that the client raises as exceptions rather than
            // returning.
            Result.failure(apiErrorForResponseException(e, tag, methodName))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's timeout exception extends IOException, so it must be caught before the
            // IOException branch to map to ApiError.Timeout.
            SeldaroLogger.e(tag, "$methodName timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$methodName I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (t: Throwable) {
            // Any other throwable becomes network_error. This method throws only on cancellation.
            SeldaroLogger.e(tag, "$methodName failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }
}
