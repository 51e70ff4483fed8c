package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.subscription.network.PlanResponse
import com.seldaro.core.feature.subscription.network.RetrievePlansRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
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
 * Fetches subscription plans over HTTP and maps the response, or any failure, to a Result.
 */
internal class CommerceSubscriptionNetwork: ICommerceSubscriptionNetwork {

    private val json = AppJson.json

    override suspend fun retrievePlansAsync(request: RetrievePlansRequest): Result<PlanResponse> {
        // One key per logical call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        // Tag and operation are shared by every log line and passed to the helper functions.
        val tag = "CommerceSubscriptionNetwork"
        val operation = "retrievePlans"

        return try {
            // URL lookup sits inside the try, so a config failure here falls to the final branch
            // and is reported as a network_error.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-plan/", "RETRIEVE")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value
            // A failed or over-cap body read returns that failure from the whole function, so the
            // status-code checks below never run.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            when {
                // Non-2xx: the error body is mapped to an ApiError.
                !response.status.isSuccess() -> {
                    // Only the status code is logged; the error body itself goes into the
                    // ApiError.
                    SeldaroLogger.e(tag, "$operation: HTTP error ($httpCode)")
                    Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                // A 2xx reply with an empty or whitespace-only body gets its own empty_response
                // error instead of a decode_error.
                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server(
                            type = "empty_response",
                            message = "Server returned empty response",
                            statusCode = httpCode
                        )
                    )
                }
                else -> {
                    try {
                        val result = json.decodeFromString<PlanResponse>(body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(result)
                    } catch (e: CancellationException) {
                        // Rethrown before the generic Exception catch, so a cancelled coroutine is
                        // not reported as a decode_error.
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                type = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                statusCode = httpCode
                            )
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            // Cancellation must propagate rather than become a failure Result, because catching
            // Throwable here would otherwise swallow it. Ktor's HttpRequestTimeoutException is an
            // IOException, so its branch has to stay above the IOException branch.
            if (e is CancellationException) throw e
            Result.failure(
                when (e) {
                    is ResponseException -> apiErrorForResponseException(e, tag, operation)

                    is HttpRequestTimeoutException -> {
                        SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
                        ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
                    }

                    is IOException -> {
                        SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
                        ApiError.Network(
                            type = "network_error",
                            message = e.message ?: "Network I/O error",
                            cause = e
                        )
                    }

                    else -> {
                        SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
                        ApiError.Network(
                            type = "network_error",
                            message = e.message ?: "Network request failed",
                            cause = e
                        )
                    }
                }
            )
        }
    }
}
