package com.seldaro.commerce.feature.storefront.network

import androidx.compose.runtime.internal.StabilityInferred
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
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

@StabilityInferred(parameters = 0)
class StorefrontNetwork : IStorefrontNetwork {
  private val json: Json = AppJson.json

  override suspend fun searchProductsAsync(query: String): Result<List<ProductListItem>> {
    val tag = "StorefrontNetwork"
    val method = "searchProducts"
    // Every failure becomes an ApiError result; only cancellation is rethrown.
    val result: Result<StorefrontPage<StorefrontProductWire>> = try {
      val response: HttpResponse = seldaroClient.get(url("search")) {
        parameter("q", query)
      }
      val httpCode = response.status.value
      // The body is read before the status is checked, so error responses still hand their body to
      // apiErrorForErrorBody; a read failure outranks any status code and is returned as it
      // stands.
      val bodyResult = readCappedResponseBody(response, tag, method)
      val bodyError = bodyResult.exceptionOrNull()
      if (bodyError != null) {
        Result.failure(bodyError)
      } else {
        val body = bodyResult.getOrThrow()
        when {
          !response.status.isSuccess() -> {
            SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
            Result.failure(apiErrorForErrorBody(httpCode, body))
          }
          // A blank 2xx body is a failure, not an empty product list.
          body.isBlank() -> {
            SeldaroLogger.e(tag, "$method: blank response body")
            Result.failure(
              ApiError.Server("empty_response", "Server returned empty response", httpCode),
            )
          }
          else -> try {
            val decoded = json.decodeFromString(
              StorefrontPage.serializer(StorefrontProductWire.serializer()),
              body,
            )
            SeldaroLogger.d(tag, "$method: success")
            Result.success(decoded)
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
            Result.failure(
              ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode),
            )
          }
        }
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: ResponseException) {
      Result.failure(apiErrorForResponseException(e, tag, method))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (t: Throwable) {
      SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
      Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
    }
    // Only a successful page is converted to models; any failure passes through unchanged.
    return result.map { page -> page.payload.map { it.toModel() } }
  }
}
