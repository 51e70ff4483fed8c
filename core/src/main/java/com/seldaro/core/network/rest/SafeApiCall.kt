package com.seldaro.core.network.rest

import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json

/**
 * Sends the request [call] makes and decodes its 2xx body as [T]. A non-2xx reply, a blank or
 * undecodable body, a timeout or an I/O failure becomes a failed Result with an [ApiError];
 * cancellation is rethrown.
 */
suspend inline fun <reified T> safeApiCall(
    tag: String,
    fn: String,
    json: Json,
    crossinline call: suspend () -> HttpResponse,
): Result<T> = try {
    val response = call()
    val code = response.status.value
    val body = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
    when {
        !response.status.isSuccess() -> {
            SeldaroLogger.e(tag, "$fn: HTTP error ($code)")
            Result.failure(apiErrorForErrorBody(code, body))
        }
        body.isBlank() -> Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
        else -> try {
            Result.success(json.decodeFromString<T>(body))
        } catch (e: IllegalArgumentException) {
            SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
        }
    }
} catch (e: CancellationException) {
    throw e
} catch (e: ResponseException) {
    Result.failure(apiErrorForResponseException(e, tag, fn))
} catch (e: HttpRequestTimeoutException) {
    Result.failure(ApiError.Timeout(e.message ?: "Request timed out", e))
} catch (e: IOException) {
    Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
}
