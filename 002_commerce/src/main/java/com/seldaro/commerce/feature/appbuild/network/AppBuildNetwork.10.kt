package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.appbuild.network.AppReleaseResponse
import com.seldaro.core.feature.appbuild.network.CancelBuildRequest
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

class AppBuildNetwork : IAppBuildNetwork {

    private val json = AppJson.json

    override suspend fun cancelBuildAsync(
        releaseId: String,
        businessId: String,
    ): Result<AppReleaseResponse> {
        // A fresh idempotency key for each cancel attempt.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AppBuildNetwork"
        val method = "cancelBuild"
        return try {
            val request = CancelBuildRequest(releaseId = releaseId, businessId = businessId)
            val response: HttpResponse = seldaroClient.post(releaseUrl("CANCEL_BUILD")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(CancelBuildRequest.serializer(), request))
            }
            val status = response.status.value
            // The body is read before the status check so the error mapper receives it, and a
            // failed read returns straight out of the function.
            val responseBody = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            }
            // A 2xx reply with a blank body is reported as empty_response rather than left to fail
            // as a decode error.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = status,
                    ),
                )
            }
            val dto = try {
                json.decodeFromString(AppReleaseResponse.serializer(), responseBody)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (parseError: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${parseError.message}", parseError)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${parseError.message}",
                        httpStatus = status,
                    ),
                )
            }
            SeldaroLogger.d(tag, "$method: success")
            Result.success(dto)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", raw = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", raw = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", raw = e))
        }
    }
}
