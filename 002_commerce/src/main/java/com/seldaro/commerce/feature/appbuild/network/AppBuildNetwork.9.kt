package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.appbuild.network.AppReleaseListResponse
import com.seldaro.core.feature.appbuild.network.GetReleasesRequest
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AppBuildNetwork : IAppBuildNetwork {
    private companion object {
        private const val TAG = "AppBuildNetwork"
    }

    /** Shared JSON configuration. */
    private val json: Json = AppJson.json

    /**
     * Returns every failure as a Result. Only cancellation escapes as an exception.
     */
    override suspend fun getReleasesAsync(
        buildConfigId: String,
        businessId: String,
        limit: Int,
    ): Result<AppReleaseListResponse> {
        // Generated once per request and sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()

        // Used as the label in log lines and in the capped body read.
        val methodName = "getReleases"

        return try {
            val client = seldaroClient
            val url = releaseUrl("GET_RELEASES")

            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(
                    GetReleasesRequest(
                        buildConfigId = buildConfigId,
                        businessId = businessId,
                        limit = limit,
                    )
                ))
            }
            val statusCode = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body. A failed read is returned as is.
            val bodyText = response.readCappedResponseBody(
                logTag = TAG,
                label = methodName,
            ).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$methodName: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, bodyText))
            }

            // A 2xx with an empty body is treated as a server error.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(TAG, "$methodName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = statusCode,
                    )
                )
            }

            // Decoding has its own try so a malformed 2xx body is reported as a server
            // decode_error, not as a network_error from the outer catch-all.
            try {
                val responseObj = json.decodeFromString<AppReleaseListResponse>(bodyText)
                SeldaroLogger.d(TAG, "$methodName: success")
                Result.success(responseObj)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (decodeException: Exception) {
                SeldaroLogger.e(TAG, "$methodName: 2xx body failed to decode: ${decodeException.message}", decodeException)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decodeException.message}",
                        statusCode = statusCode,
                    )
                )
            }
        } catch (cancellation: CancellationException) {
            // Kept first so the Throwable catch never swallows cancellation.
            throw cancellation
        } catch (resp: ResponseException) {
            Result.failure(resp.apiErrorForResponseException(TAG, methodName))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$methodName timed out: ${timeout.message}", timeout)
            Result.failure(
                ApiError.Timeout(
                    message = timeout.message ?: "Request timed out",
                    cause = timeout,
                )
            )
        } catch (io: IOException) {
            SeldaroLogger.e(TAG, "$methodName I/O error: ${io.message}", io)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io,
                )
            )
        } catch (ex: Throwable) {
            // Anything not matched above, including serialization of the request, is reported as a
            // network_error.
            SeldaroLogger.e(TAG, "$methodName failed: ${ex.message}", ex)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = ex.message ?: "Network request failed",
                    cause = ex,
                )
            )
        }
    }

}
