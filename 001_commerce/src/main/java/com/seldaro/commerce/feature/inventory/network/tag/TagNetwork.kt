/*
 * Sends product-tag retrieve, create, update and delete requests as JSON POSTs over seldaroClient
 * and decodes the JSON reply with AppJson.json. Each operation has two forms. The callback method
 * turns a blank body, a non-2xx status or a thrown exception into a null argument. The *Async
 * method returns a Result whose failures are ApiError values. Both forms post the request, read
 * the body, check the HTTP status and then decode, and every catch rethrows coroutine cancellation
 * first. The class keeps no mutable state: its one field is the shared Json instance, and shared()
 * obtains an instance through SeldaroKoin.
 */
package com.seldaro.commerce.feature.inventory.network.tag

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.network.DeleteTagRequest
import com.seldaro.core.feature.inventory.network.DeleteTagResponse
import com.seldaro.core.feature.inventory.tag.network.CreateTagRequest
import com.seldaro.core.feature.inventory.tag.network.CreateTagResponse
import com.seldaro.core.feature.inventory.tag.network.RetrieveTagRequest
import com.seldaro.core.feature.inventory.tag.network.RetrieveTagResponse
import com.seldaro.core.feature.inventory.tag.network.UpdateTagRequest
import com.seldaro.core.feature.inventory.tag.network.UpdateTagResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

/**
 * REST network layer for product-tag operations.
 *
 * Callback-based surface (`retrieve` / `create` / `update` / `delete`) posts the
 * request and hands the decoded response, or null on any failure, to the callback.
 *
 * The `*Async` variants read the body via [readCappedResponseBody] and map failures
 * to [ApiError] so callers can inspect the failure type and show precise error messages.
 */
class TagNetwork : ITagNetwork {

  /**
   * The one decoder used by all eight methods, so its configuration decides how every tag response
   * body is parsed.
   */
  val json: Json = AppJson.json

  /**
   * Retrieve product tags via the "RETRIEVE_PRODUCT_TAG" endpoint.
   * Passes null to [onResult] on any failure.
   */
  override suspend fun retrieve(request: RetrieveTagRequest, onResult: (RetrieveTagResponse?) -> Unit) {
    // Resolved outside the try, so an exception from the config lookup reaches the caller instead
    // of becoming a null result. All four callback methods use this path string and differ only in
    // the key passed with it.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/tag/", "RETRIEVE_PRODUCT_TAG")
    // Assigned only on the success path inside the try, and every other path there returns early,
    // which lets onResult(decoded) after the catch read a definitely assigned value.
    val decoded: RetrieveTagResponse?
    try {
      // Network failures thrown by the post are caught by the Throwable clause below and reported
      // as null.
      val httpResponse = seldaroClient.post(endpoint) {
        contentType(ContentType.Application.Json)
        setBody(request)
      }
      // The whole body is read as text before the status is examined, so error responses are read
      // as well.
      val rawBody = httpResponse.bodyAsText()
      // Checked before the status, so a response with an empty or whitespace-only body yields null
      // whatever its status code is.
      if (rawBody.isBlank()) {
        SeldaroLogger.e(TAG, "retrieve: null response or payload")
        onResult(null)
        return
      }
      SeldaroLogger.d(TAG, "retrieve: success")
      // Example: a 404 whose body is an error JSON object passes the blank check, lands here and
      // gives onResult(null). That body is neither decoded nor logged.
      if (!httpResponse.status.isSuccess()) {
        SeldaroLogger.e(TAG, "retrieve: HTTP ${httpResponse.status.value}")
        onResult(null)
        return
      }
      // Decoding into a nullable type lets a body that is the JSON literal null reach onResult as
      // null without an exception. onResult runs after the try, so anything it throws reaches the
      // caller.
      decoded = json.decodeFromString<RetrieveTagResponse?>(rawBody)
    } catch (e: CancellationException) { throw e }
    catch (t: Throwable) {
      // Reached for failures in posting, reading or decoding, for example a SerializationException
      // from malformed JSON. All of them collapse to null, so a callback cannot tell a timeout
      // from a bad payload.
      SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
      onResult(null)
      return
    }
    // Reached only after decoding finished; decoded can still be null when the body was the JSON
    // literal null.
    onResult(decoded)
  }

  /**
   * Create a product tag via the "CREATE_PRODUCT_TAG" endpoint.
   * Passes null to [onResult] on any failure.
   */
  override suspend fun create(request: CreateTagRequest, onResult: (CreateTagResponse?) -> Unit) {
    // Same flow as retrieve, with the CREATE_PRODUCT_TAG key; the endpoint lookup is again outside
    // the try.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/tag/", "CREATE_PRODUCT_TAG")
    val decoded: CreateTagResponse?
    try {
      val httpResponse = seldaroClient.post(endpoint) {
        contentType(ContentType.Application.Json)
        setBody(request)
      }
      val rawBody = httpResponse.bodyAsText()
      // A blank body gives null before the status is looked at, as in retrieve.
      if (rawBody.isBlank()) {
        SeldaroLogger.e(TAG, "create: null response or payload")
        onResult(null)
        return
      }
      SeldaroLogger.d(TAG, "create: success")
      if (!httpResponse.status.isSuccess()) {
        SeldaroLogger.e(TAG, "create: HTTP ${httpResponse.status.value}")
        onResult(null)
        return
      }
      // Same nullable decode as in retrieve, with onResult invoked after the catch.
      decoded = json.decodeFromString<CreateTagResponse?>(rawBody)
    } catch (e: CancellationException) { throw e }
    catch (t: Throwable) {
      SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
      onResult(null)
      return
    }
    onResult(decoded)
  }

  /**
   * Update a product tag via the "UPDATE_PRODUCT_TAG" endpoint.
   * Passes null to [onResult] on any failure.
   */
  override suspend fun update(request: UpdateTagRequest, onResult: (UpdateTagResponse?) -> Unit) {
    // Same flow as retrieve, with the UPDATE_PRODUCT_TAG key.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/tag/", "UPDATE_PRODUCT_TAG")
    val decoded: UpdateTagResponse?
    try {
      val httpResponse = seldaroClient.post(endpoint) {
        contentType(ContentType.Application.Json)
        setBody(request)
      }
      val rawBody = httpResponse.bodyAsText()
      if (rawBody.isBlank()) {
        SeldaroLogger.e(TAG, "update: null response or payload")
        onResult(null)
        return
      }
      SeldaroLogger.d(TAG, "update: success")
      if (!httpResponse.status.isSuccess()) {
        SeldaroLogger.e(TAG, "update: HTTP ${httpResponse.status.value}")
        onResult(null)
        return
      }
      // Same nullable decode as in retrieve; a JSON null body reaches onResult as null.
      decoded = json.decodeFromString<UpdateTagResponse?>(rawBody)
    } catch (e: CancellationException) { throw e }
    catch (t: Throwable) {
      SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
      onResult(null)
      return
    }
    onResult(decoded)
  }

  /**
   * Delete a product tag via the "DELETE_PRODUCT_TAG" endpoint.
   * Passes null to [onResult] on any failure.
   */
  override suspend fun delete(request: DeleteTagRequest, onResult: (DeleteTagResponse?) -> Unit) {
    // Same flow as retrieve, with the DELETE_PRODUCT_TAG key.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/tag/", "DELETE_PRODUCT_TAG")
    val decoded: DeleteTagResponse?
    try {
      val httpResponse = seldaroClient.post(endpoint) {
        contentType(ContentType.Application.Json)
        setBody(request)
      }
      val rawBody = httpResponse.bodyAsText()
      if (rawBody.isBlank()) {
        SeldaroLogger.e(TAG, "delete: null response or payload")
        onResult(null)
        return
      }
      SeldaroLogger.d(TAG, "delete: success")
      if (!httpResponse.status.isSuccess()) {
        SeldaroLogger.e(TAG, "delete: HTTP ${httpResponse.status.value}")
        onResult(null)
        return
      }
      // Same nullable decode as in retrieve; a JSON null body reaches onResult as null.
      decoded = json.decodeFromString<DeleteTagResponse?>(rawBody)
    } catch (e: CancellationException) { throw e }
    catch (t: Throwable) {
      SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
      onResult(null)
      return
    }
    onResult(decoded)
  }

  // ── Result-based variants ───────────────────────────────────────────────────
  // Explicit [ApiError]: callers inspect the failure type
  // (network vs timeout vs server vs decode) and show precise error messages.

  /**
   * Coroutine-friendly variant of [retrieve]. Returns [Result] so callers can
   * inspect the failure type (HTTP error vs. network exception).
   *
   * HTTP, decode and network failures map to [ApiError],
   * while coroutine cancellation still propagates.
   */
  suspend fun retrieveAsync(request: RetrieveTagRequest): Result<RetrieveTagResponse> =
    try {
      // Inside the try here, unlike the callback form, so a failing endpoint lookup ends in the
      // final Throwable clause as ApiError.Network.
      val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/tag/", "RETRIEVE_PRODUCT_TAG")
      val response = seldaroClient.post(endpoint) {
        contentType(ContentType.Application.Json)
        setBody(request)
      }
      // Captured once so the same code is attached to every ApiError built below, including decode
      // failures on a 2xx.
      val httpCode = response.status.value
      // readCappedResponseBody yields a Result. On failure, the return inside the inline onFailure
      // lambda exits retrieveAsync with that failure unchanged. It bypasses the catch clauses
      // because a return is not an exception.
      val bodyResult = response.readCappedResponseBody(TAG, "retrieve")
        .onFailure { return Result.failure(it) }
      // Past the onFailure line, bodyResult is always a success, so each getOrThrow only unwraps
      // the text. Status is tested before blankness, so a 500 with an empty body goes to
      // apiErrorForErrorBody rather than to empty_response.
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(TAG, "retrieve: HTTP error ($httpCode)")
        Result.failure(apiErrorForErrorBody(httpCode, bodyResult.getOrThrow()))
      } else if (bodyResult.getOrThrow().isBlank()) {
        SeldaroLogger.e(TAG, "retrieve: blank response body")
        // Example: a 200 whose body is empty or whitespace gives ApiError.Server with code
        // "empty_response" and httpCode 200.
        Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
      } else {
        val body = bodyResult.getOrThrow()
        try {
          // Decoded into the non-null type, so a 200 body of the JSON literal null throws here and
          // becomes decode_error, whereas the callback form passes that null on.
          val decoded = json.decodeFromString<RetrieveTagResponse>(body)
          SeldaroLogger.d(TAG, "retrieve: success")
          Result.success(decoded)
        } catch (cancel: CancellationException) {
          // Needed because the Exception clause below would otherwise catch cancellation and
          // report it as decode_error; the outer clause then rethrows it again.
          throw cancel
        } catch (t: Exception) {
          SeldaroLogger.e(TAG, "retrieve: 2xx body failed to decode: ${t.message}", t)
          // Decode failures are tagged Server with the actual 2xx code, so callers can tell an
          // unreadable success body apart from a non-2xx response.
          Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${t.message}", httpCode))
        }
      }
    } catch (e: CancellationException) {
      // Must stay first, because the final Throwable clause would otherwise wrap cancellation in
      // ApiError.Network and the coroutine would carry on as if the call had simply failed.
      throw e
    } catch (e: ResponseException) {
      // TAG and the operation name are handed to apiErrorForResponseException, which builds the
      // ApiError for this exception.
      Result.failure(e.apiErrorForResponseException(TAG, "retrieve"))
    } catch (e: HttpRequestTimeoutException) {
      // HttpRequestTimeoutException is a subclass of IOException in Ktor, so this clause must
      // precede the IOException clause or timeouts would be reported as network errors.
      SeldaroLogger.e(TAG, "retrieve timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(TAG, "retrieve I/O error: ${e.message}", e)
      // Falls back to a fixed message when the exception has none, so the ApiError text is never
      // null.
      Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (t: Throwable) {
      SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
      // Catch-all for anything not matched above, including a failing endpoint lookup, reported
      // with the same network_error code as I/O failures.
      Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
    }

  /**
   * Coroutine-friendly variant of [create]. Returns [Result] so callers can
   * inspect the failure type (HTTP error vs. network exception).
   *
   * HTTP, decode and network failures map to [ApiError],
   * while coroutine cancellation still propagates.
   */
  suspend fun createAsync(request: CreateTagRequest): Result<CreateTagResponse> =
    try {
      // Same sequence as retrieveAsync; only the key, the operation name passed to helpers and
      // logs, and the response type differ.
      val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/tag/", "CREATE_PRODUCT_TAG")
      val response = seldaroClient.post(endpoint) {
        contentType(ContentType.Application.Json)
        setBody(request)
      }
      val httpCode = response.status.value
      val bodyResult = response.readCappedResponseBody(TAG, "create")
        .onFailure { return Result.failure(it) }
      // Status is tested before blankness, as in retrieveAsync.
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(TAG, "create: HTTP error ($httpCode)")
        Result.failure(apiErrorForErrorBody(httpCode, bodyResult.getOrThrow()))
      } else if (bodyResult.getOrThrow().isBlank()) {
        SeldaroLogger.e(TAG, "create: blank response body")
        Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
      } else {
        val body = bodyResult.getOrThrow()
        try {
          // Non-null decode, so a JSON null body becomes decode_error here as well.
          val decoded = json.decodeFromString<CreateTagResponse>(body)
          SeldaroLogger.d(TAG, "create: success")
          Result.success(decoded)
        } catch (cancel: CancellationException) {
          // Keeps cancellation out of the Exception clause below.
          throw cancel
        } catch (t: Exception) {
          SeldaroLogger.e(TAG, "create: 2xx body failed to decode: ${t.message}", t)
          Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${t.message}", httpCode))
        }
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: ResponseException) {
      Result.failure(e.apiErrorForResponseException(TAG, "create"))
    } catch (e: HttpRequestTimeoutException) {
      // Kept ahead of the IOException clause for the same subclass reason as in retrieveAsync.
      SeldaroLogger.e(TAG, "create timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(TAG, "create I/O error: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (t: Throwable) {
      SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
      Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
    }

  /**
   * Coroutine-friendly variant of [update]. Returns [Result] so callers can
   * inspect the failure type (HTTP error vs. network exception).
   *
   * HTTP, decode and network failures map to [ApiError],
   * while coroutine cancellation still propagates.
   */
  suspend fun updateAsync(request: UpdateTagRequest): Result<UpdateTagResponse> =
    try {
      // Same sequence as retrieveAsync, with the UPDATE_PRODUCT_TAG key and "update" as the
      // operation name.
      val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/tag/", "UPDATE_PRODUCT_TAG")
      val response = seldaroClient.post(endpoint) {
        contentType(ContentType.Application.Json)
        setBody(request)
      }
      val httpCode = response.status.value
      val bodyResult = response.readCappedResponseBody(TAG, "update")
        .onFailure { return Result.failure(it) }
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(TAG, "update: HTTP error ($httpCode)")
        Result.failure(apiErrorForErrorBody(httpCode, bodyResult.getOrThrow()))
      } else if (bodyResult.getOrThrow().isBlank()) {
        SeldaroLogger.e(TAG, "update: blank response body")
        Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
      } else {
        val body = bodyResult.getOrThrow()
        try {
          // Non-null decode, so a JSON null body becomes decode_error.
          val decoded = json.decodeFromString<UpdateTagResponse>(body)
          SeldaroLogger.d(TAG, "update: success")
          Result.success(decoded)
        } catch (cancel: CancellationException) {
          throw cancel
        } catch (t: Exception) {
          SeldaroLogger.e(TAG, "update: 2xx body failed to decode: ${t.message}", t)
          Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${t.message}", httpCode))
        }
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: ResponseException) {
      Result.failure(e.apiErrorForResponseException(TAG, "update"))
    } catch (e: HttpRequestTimeoutException) {
      // Must stay before the IOException clause, as in retrieveAsync.
      SeldaroLogger.e(TAG, "update timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(TAG, "update I/O error: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (t: Throwable) {
      SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
      Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
    }

  /**
   * Coroutine-friendly variant of [delete]. Returns [Result] so callers can
   * inspect the failure type (HTTP error vs. network exception).
   *
   * HTTP, decode and network failures map to [ApiError],
   * while coroutine cancellation still propagates.
   */
  suspend fun deleteAsync(request: DeleteTagRequest): Result<DeleteTagResponse> =
    try {
      // Same sequence as retrieveAsync, with the DELETE_PRODUCT_TAG key and "delete" as the
      // operation name.
      val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/tag/", "DELETE_PRODUCT_TAG")
      val response = seldaroClient.post(endpoint) {
        contentType(ContentType.Application.Json)
        setBody(request)
      }
      val httpCode = response.status.value
      val bodyResult = response.readCappedResponseBody(TAG, "delete")
        .onFailure { return Result.failure(it) }
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(TAG, "delete: HTTP error ($httpCode)")
        Result.failure(apiErrorForErrorBody(httpCode, bodyResult.getOrThrow()))
      } else if (bodyResult.getOrThrow().isBlank()) {
        SeldaroLogger.e(TAG, "delete: blank response body")
        Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
      } else {
        val body = bodyResult.getOrThrow()
        try {
          // Non-null decode, so a JSON null body becomes decode_error.
          val decoded = json.decodeFromString<DeleteTagResponse>(body)
          SeldaroLogger.d(TAG, "delete: success")
          Result.success(decoded)
        } catch (cancel: CancellationException) {
          throw cancel
        } catch (t: Exception) {
          SeldaroLogger.e(TAG, "delete: 2xx body failed to decode: ${t.message}", t)
          Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${t.message}", httpCode))
        }
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: ResponseException) {
      Result.failure(e.apiErrorForResponseException(TAG, "delete"))
    } catch (e: HttpRequestTimeoutException) {
      // Must stay before the IOException clause, as in retrieveAsync.
      SeldaroLogger.e(TAG, "delete timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(TAG, "delete I/O error: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (t: Throwable) {
      SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
      Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
    }

  companion object {
    /**
     * Log tag for every message in this class, also passed to readCappedResponseBody and
     * apiErrorForResponseException.
     */
    private const val TAG = "TagNetwork"
    /**
     * Delegates to SeldaroKoin.get(), whose type argument is inferred from the declared return
     * type TagNetwork.
     */
    fun shared(): TagNetwork = SeldaroKoin.get()
  }
}
