package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.subscription.network.ResumeSubscriptionRequest
import com.seldaro.core.feature.subscription.network.SubscriptionResponse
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

/**
 * Every outcome comes back as a Result whose failure is an ApiError. Only cancellation is thrown
 * to the caller.
 */
class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {
  private val log = SeldaroLogger
  private val json: Json = AppJson.json
  override suspend fun resumeSubscriptionAsync(request: ResumeSubscriptionRequest): Result<SubscriptionResponse> {
    // A fresh idempotency key for this request.
    val key: String = IdempotencyKey.fresh()
    val tag = "CommerceSubscriptionNetwork"
    val method = "resumeSubscription"
    val json = this.json
    return try {
      val httpResponse = seldaroClient.post(
        SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "RESUME")
      ) {
        contentType(ContentType.Application.Json)
        // The key is made once per call, so each call to this method sends a different key.
        header("Idempotency-Key", key)
        setBody(request)
      }
      val status = httpResponse.status.value
      // The body is read before the status check so an error body can be mapped to an ApiError. A
      // failed read returns its own failure.
      val responseBody = httpResponse.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
      if (!httpResponse.status.isSuccess()) {
        log.e(tag, "$method: HTTP error (${status})")
        return Result.failure(apiErrorForErrorBody(status, responseBody))
      }
      // A 2xx with an empty or whitespace-only body fails as "empty_response" rather than reaching
      // the decoder.
      if (responseBody.isBlank()) {
        log.e(tag, "$method: blank response body")
        return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = status))
      }
      // A 2xx whose body does not decode is reported as a failure, not as success.
      return try {
        val decoded = json.decodeFromString<SubscriptionResponse>(responseBody)
        log.d(tag, "$method: success")
        Result.success(decoded)
      } catch (e: CancellationException) { throw e } catch (e: Exception) {
        log.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
        Result.failure(ApiError.Server(
          code = "decode_error",
          message = "Response could not be decoded: ${e.message}",
          status = status,
        ))
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: ResponseException) {
      Result.failure(apiErrorForResponseException(e, tag, method))
    } catch (e: HttpRequestTimeoutException) {
      log.e(tag, "$method timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      log.e(tag, "$method I/O error: ${e.message}", e)
      Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
    } catch (t: Throwable) {
      log.e(tag, "$method failed: ${t.message}", t)
      Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
    }
  }
}
