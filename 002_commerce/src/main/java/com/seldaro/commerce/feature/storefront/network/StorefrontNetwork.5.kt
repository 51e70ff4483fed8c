package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.storefront.model.ProductListItem
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class StorefrontNetwork : IStorefrontNetwork {

    private val json = AppJson.json

    override suspend fun getStoreProductsAsync(storeId: String): Result<List<ProductListItem>> {
        val method = "getStoreProducts"
        val result: Result<StorefrontPage<StorefrontProductWire>> = try {
            val url = url("stores", storeId, "products")
            val response = getSeldaroClient().get {
                url(url)
            }
            val code = response.status.value
            // On failure this returns from the whole function, skipping the status checks and the
            // final mapping.
            val body = response.readCappedResponseBody(TAG, method).getOrElse { return Result.failure(it) }

            when {
                // Status is checked before blankness, so an empty non-2xx body still reports its
                // HTTP code.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                    Result.failure(apiErrorForErrorBody(code, body))
                }

                body.isBlank() -> {
                    SeldaroLogger.e(TAG, "$method: blank response body")
                    Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", serverStatus = code))
                }

                else -> {
                    try {
                        val page = json.decodeFromString(
                            StorefrontPage.serializer(StorefrontProductWire.serializer()),
                            body,
                        )
                        SeldaroLogger.d(TAG, "$method: success")
                        Result.success(page)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A 2xx body that fails to parse is reported as a Server error that keeps
                        // the HTTP status.
                        SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                serverStatus = code,
                            ),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
        // Only a decoded page is mapped; failures pass through unchanged.
        return result.map { page -> page.payload.map(StorefrontProductWire::toModel) }
    }

}

private const val TAG = "StorefrontNetwork"
