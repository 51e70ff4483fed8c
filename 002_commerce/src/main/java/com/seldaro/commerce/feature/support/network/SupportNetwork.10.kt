package com.seldaro.commerce.feature.support.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.network.RetrieveTicketCommentsRequest
import com.seldaro.core.feature.support.network.TicketCommentListResponse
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
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

// Retrieval of ticket comments: performs the GET request, turns the HTTP response and its
// body into a result, and maps that result to the comment list response.
public class SupportNetwork : ISupportNetwork {

  private val json: Json = AppJson.json

  private companion object {
    const val TAG = "SupportNetwork"
  }

  override suspend fun retrieveCommentsAsync(
    request: RetrieveTicketCommentsRequest,
  ): Result<TicketCommentListResponse> {
    val method = "retrieveComments"
    val envelope: Result<JsonObject> =
      try {
        val response: HttpResponse = seldaroClient.get(url("${request.ticketId}/comments"))
        val httpCode = response.status.value
        // The body is read before the status check so error responses can pass their body to
        // apiErrorForErrorBody; a failed read is passed through unchanged.
        readCappedResponseBody(response, TAG, method).fold(
          onSuccess = { body ->
            if (!response.status.isSuccess()) {
              SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
              Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
              SeldaroLogger.e(TAG, "$method: blank response body")
              Result.failure(
                ApiError.Server("empty_response", "Server returned empty response", httpCode),
              )
            } else {
              try {
                val decoded = json.decodeFromString<JsonObject>(body)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(decoded)
              } catch (e: CancellationException) {
                throw e
              } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                  ApiError.Server(
                    "decode_error",
                    "Response could not be decoded: ${e.message}",
                    httpCode,
                  ),
                )
              }
            }
          },
          onFailure = { Result.failure(it) },
        )
      } catch (e: CancellationException) {
        throw e
      } catch (e: ResponseException) {
        Result.failure(apiErrorForResponseException(e, TAG, method))
      } catch (e: HttpRequestTimeoutException) {
        SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
        Result.failure(
          ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
        )
      } catch (e: IOException) {
        SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
        Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
      } catch (t: Throwable) {
        SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
        Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
      }
    // Parsing here only checks that the body is a JsonObject, so valid JSON of the wrong shape is
    // not reported as decode_error above.
    return envelope.mapEnvelope("retrieveComments") { obj ->
      json.decodeFromJsonElement(TicketCommentListResponse.serializer(), obj)
    }
  }
}
