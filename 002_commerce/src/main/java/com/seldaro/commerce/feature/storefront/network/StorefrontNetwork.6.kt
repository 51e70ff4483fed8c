package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.storefront.model.ProductListItem
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

internal class StorefrontNetwork(
    private val baseUrl: String = BuildConfig.SELDARO_API_BASE_URL.trimEnd('/'),
) : IStorefrontNetwork {

    private val json: Json = AppJson.json

    private val tag = "StorefrontNetwork"

    /**
     * mapCatching turns a throw from requireSuccessPayload or toModel into a failure Result.
     */
    override suspend fun getProductDetailAsync(productId: String): Result<ProductListItem> =
        get<StorefrontProductWire>("getProductDetail") {
            seldaroClient.get(url("products", productId))
        }.mapCatching { it.requireSuccessPayload().toModel() }

    // Runs the request, reads the body and maps HTTP, decode and transport failures to ApiError results.
    private suspend inline fun <reified T> get(
        method: String,
        crossinline block: suspend () -> HttpResponse,
    ): Result<StorefrontEnvelope<T>> =
        try {
            val response = block()
            val httpCode = response.status.value
            // getOrElse is inline, so this return exits get itself. A body-read failure is
            // returned before the status is even checked.
            val body = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            // The body is read first even on errors, so apiErrorForErrorBody can use the server's
            // error payload.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = httpCode,
                    ),
                )
            } else {
                try {
                    val decoded = json.decodeFromString<StorefrontEnvelope<T>>(body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Rethrown so coroutine cancellation propagates instead of being logged as a
                    // decode failure. It must stay above the Exception catch.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = httpCode,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            // Rethrown before the broader catches below, so cancelling the caller is never turned
            // into a Network failure result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error"))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", cause = t, message = t.message ?: "Network request failed"))
        }
}
