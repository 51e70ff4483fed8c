package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.subscription.network.CreatePlanRequest
import com.seldaro.core.feature.subscription.network.PlanResponse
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

// Creates subscription plans over the network and maps each outcome to a Result.
class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    private val json: Json = AppJson.json

    companion object {
        private const val TAG = "CommerceSubscriptionNetwork"
    }

    /** Create a new subscription plan (idempotent). */
    suspend fun createPlanAsync(request: CreatePlanRequest): Result<PlanResponse> {
        // The key is made once per call, before the try. A second call to this method sends a
        // different key, so the server can only match repeats of this one request.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val httpClient = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-plan/", "CREATE")
            val response = httpClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // A failed body read is returned as is, without further mapping
            val raw = response.readCappedResponseBody(TAG, "createPlan").getOrElse { return Result.failure(it) }
            val httpStatus = response.status.value
            // The status is checked before the blank test, so an error response with an empty body
            // still maps by its status.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "createPlan: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, raw))
            }
            // A 2xx with an empty or whitespace-only body becomes empty_response, not
            // decode_error.
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "createPlan: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = httpStatus,
                    )
                )
            }
            // This inner try keeps decode failures as Server errors that carry the 2xx status.
            // Otherwise they would reach the outer Network catch.
            try {
                val decoded = json.decodeFromString(PlanResponse.serializer(), raw)
                SeldaroLogger.d(TAG, "createPlan: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops. Without this, the catch below
                // would turn it into a decode_error result.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "createPlan: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatus = httpStatus,
                    )
                )
            }
        } catch (t: CancellationException) {
            // Cancellation is rethrown for the same reason. The Throwable catch below would
            // otherwise swallow it.
            throw t
        } catch (t: ResponseException) {
            Result.failure(apiErrorForResponseException(t, TAG, "createPlan"))
        } catch (t: HttpRequestTimeoutException) {
            // This catch must stay before the IOException one. Ktor's timeout exception is an
            // IOException, so it would otherwise be reported as a network error.
            SeldaroLogger.e(TAG, "createPlan timed out: ${t.message}", t)
            Result.failure(
                ApiError.Timeout(
                    message = t.message ?: "Request timed out",
                    cause = t,
                )
            )
        } catch (t: IOException) {
            SeldaroLogger.e(TAG, "createPlan I/O error: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network I/O error",
                    cause = t,
                )
            )
        } catch (t: Throwable) {
            // Any other failure, even one not caused by I/O, is reported as Network.
            SeldaroLogger.e(TAG, "createPlan failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                )
            )
        }
    }
}
