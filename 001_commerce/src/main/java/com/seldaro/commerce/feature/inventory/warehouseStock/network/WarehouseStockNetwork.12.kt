package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksByProductRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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

import org.koin.mp.KoinPlatform

/*
 * Sends warehouse stock list requests over HTTP. The request function posts
 * the request, reads and decodes the reply, and maps every failure to a Result;
 * the companion object looks up a shared instance from the DI container.
 */
class WarehouseStockNetwork : BaseNetwork(), IWarehouseStockNetwork {

  /**
   * Needs Koin started with a WarehouseStockNetwork definition; otherwise the lookup throws.
   */
  companion object {
    fun shared(): WarehouseStockNetwork {
      val koin = KoinPlatform.getKoin()
      return koin.get()
    }
  }

  private val json: Json = AppJson.json


  override suspend fun listByProductAsync(
    request: RetrieveWarehouseStocksByProductRequest
  ): Result<RetrieveWarehouseStocksResponse> {
    // One key per call. Calling this method again sends a different key.
    val idempotencyKey = IdempotencyKey.fresh()
    val tag = "WarehouseStockNetwork"
    try {
      val response = seldaroClient.post(
        SeldaroConfig.shared().getRestApiEndPointFor(
          "/api/warehouse/stock/",
          "list-by-product",
        ),
      ) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request) // ← pass whole object
      }
      val httpCode = response.status.value
      // Read before the status check so error replies can be turned into an ApiError. A failed
      // read returns its own failure.
      val body =
        response.readCappedResponseBody(tag, "listByProduct").getOrElse { return Result.failure(it) }

      if (!response.status.isSuccess()) {
        SeldaroLogger.e(tag, "listByProduct: HTTP error ($httpCode)")
        return Result.failure(apiErrorForErrorBody(httpCode, body))
      }

      // A 2xx reply with an empty or whitespace-only body fails here instead of reaching the
      // decoder.
      if (body.isBlank()) {
        SeldaroLogger.e(tag, "listByProduct: blank response body")
        return Result.failure(
          ApiError.Server(code = "empty_response", message = "Server returned empty response", statusCode = httpCode),
        )
      }

      return try {
        val result = json.decodeFromString(
          RetrieveWarehouseStocksResponse.serializer(),
          body,
        )
        SeldaroLogger.d(tag, "listByProduct: success")
        Result.success(result)
      } catch (err: CancellationException) {
        throw err
      } catch (err: Exception) {
        SeldaroLogger.e(tag, "listByProduct: 2xx body failed to decode: ${err.message}", err)
        Result.failure(
          ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${err.message}", statusCode = httpCode),
        )
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: ResponseException) {
      return Result.failure(apiErrorForResponseException(e, tag, "listByProduct"))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(tag, "listByProduct timed out: ${e.message}", e)
      return Result.failure(
        ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
      )
    } catch (e: IOException) {
      SeldaroLogger.e(tag, "listByProduct I/O error: ${e.message}", e)
      return Result.failure(
        ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
      )
    } catch (t: Throwable) {
      SeldaroLogger.e(tag, "listByProduct failed: ${t.message}", t)
      return Result.failure(
        ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t),
      )
    }
  }
}
