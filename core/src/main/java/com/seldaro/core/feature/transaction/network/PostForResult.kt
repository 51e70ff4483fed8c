/*
 * Performs one JSON POST to a REST endpoint and returns every outcome as a Result; thrown errors
 * come back as failures, except cancellation. The URL is built from path and op, and the request
 * is sent with an idempotency header. A size-capped body is read, then the code picks failure by
 * status, blank body or decode error before success. The catch chain maps thrown errors to
 * ApiError kinds. Both type parameters are reified because the body is encoded and decoded by
 * type.
 */
package com.seldaro.core.feature.transaction.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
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
import kotlin.coroutines.cancellation.CancellationException

/**
 * POSTs [request] to `path + op` with a fresh Idempotency-Key and decodes a 2xx body as [Res].
 * Failures come back as [ApiError]: the server's error body, a blank or undecodable reply,
 * a timeout, or a network fault; cancellation is rethrown.
 */
internal suspend inline fun <reified Req, reified Res> postForResult(tag: String, path: String, op: String, request: Req): Result<Res> {
    return try {
        val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(path, op)) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", IdempotencyKey.fresh())
            setBody(request)
        }
        val code = response.status.value
        // A failed capped read returns straight out of the function, skipping the onFailure log
        // below.
        val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
        when {
            // Status is checked before blankness, so an empty error body still goes to
            // apiErrorForErrorBody.
            !response.status.isSuccess() -> Result.failure(apiErrorForErrorBody(code, body))
            body.isBlank() -> Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            else -> try {
                Result.success(AppJson.json.decodeFromString<Res>(body))
            } catch (e: Exception) {
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        }.onFailure { SeldaroLogger.e(tag, "$op failed: ${it.message}") }
    } catch (e: CancellationException) {
        // Rethrown first so coroutine cancellation propagates instead of becoming a failed Result.
        throw e
    } catch (e: ResponseException) {
        Result.failure(apiErrorForResponseException(e, tag, op))
    } catch (e: HttpRequestTimeoutException) {
        // This catch must stay ahead of the IOException catch, since Ktor's timeout exception is
        // an IOException.
        Result.failure(ApiError.Timeout(e.message ?: "Request timed out", e))
    } catch (e: IOException) {
        Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
        Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }
}
