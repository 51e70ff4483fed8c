package com.seldaro.commerce.feature.marketplace.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.marketplace.model.CartSummary
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

class MarketplaceNetwork : IMarketplaceNetwork {

  private val TAG = "MarketplaceNetwork"

  private val json = AppJson.json
  /**
   * SupervisorJob keeps one failed request from cancelling this scope for later calls. Callbacks
   * run on Dispatchers.Default, not the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

  /**
   * Returns the shared instance from Koin's root scope.
   */
  companion object {
    fun shared(): MarketplaceNetwork = KoinPlatform.getKoin().get()
  }

  private fun url(vararg p: String) = SeldaroConfig.shared().getRestApiEndPointFor("/api/marketplace/", p.joinToString("/"))

  override fun getCart(onResult: (CartSummary?) -> Unit) {
    scope.launch {
      try {
        val response = seldaroClient.get(url("cart"))
        val body = response.bodyAsText()
        // A blank body gives null whatever the status, so the status is only checked when there is
        // text.
        if (body.isBlank()) {
          SeldaroLogger.e(TAG, "getCart: blank response")
          onResult(null)
        } else {
          SeldaroLogger.d(TAG, "getCart: success")
          if (response.status.isSuccess()) {
            // The nullable serializer lets a JSON `null` body decode to a null cart instead of
            // throwing.
            onResult(json.decodeFromString(CartSummary.serializer().nullable, body))
          } else {
            SeldaroLogger.e(TAG, "getCart: HTTP ${response.status.value}")
            onResult(null)
          }
        }
      } catch (e: Throwable) {
        // Rethrown so coroutine cancellation still propagates. Anything else, including an
        // exception thrown by onResult itself, leads to onResult(null), so the callback can run
        // twice.
        if (e is CancellationException) throw e
        SeldaroLogger.e(TAG, "getCart failed: ${e.message}", e)
        onResult(null)
      }
    }
  }

  /** Add a product to the buyer's cart, sent with an `Idempotency-Key` header. */
  override fun addToCart(request: AddToCartRequest, onResult: (CartSummary?) -> Unit) {
    scope.launch {
      try {
        // A new key on every call, so two addToCart calls never share a key.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(url("cart/add")) {
          contentType(ContentType.Application.Json)
          header("Idempotency-Key", idempotencyKey)
          setBody(json.encodeToString(AddToCartRequest.serializer(), request))
        }
        val body = response.bodyAsText()
        if (body.isBlank()) {
          SeldaroLogger.e(TAG, "addToCart: blank response")
          onResult(null)
        } else {
          SeldaroLogger.d(TAG, "addToCart: success")
          if (response.status.isSuccess()) {
            onResult(json.decodeFromString(CartSummary.serializer().nullable, body))
          } else {
            SeldaroLogger.e(TAG, "addToCart: HTTP ${response.status.value}")
            onResult(null)
          }
        }
      } catch (e: Throwable) {
        if (e is CancellationException) throw e
        SeldaroLogger.e(TAG, "addToCart failed: ${e.message}", e)
        onResult(null)
      }
    }
  }

}
