/*
 * Wraps the marketplace REST endpoints for the cart, checkout and orders in two styles over a
 * shared Ktor client: callback methods that launch on a private background scope, and suspend
 * `*Async` methods that return a Result in the caller's coroutine. Every endpoint path is built by
 * url, which puts slash-joined parts under "/api/marketplace/". Cart add, cart update and checkout
 * also send a newly generated Idempotency-Key header. Callback methods read the body, turn blank
 * bodies and non-2xx statuses into null (false for clearCart), and call onResult on a
 * Dispatchers.Default thread, with a delivered flag so a callback that throws is not called a
 * second time. Most Async methods check status before blankness and map error bodies, timeouts,
 * I/O and other throwables to ApiError values, while clearCartAsync passes raw throwables through.
 * Calls share only the json instance and the scope, and no per-call state.
 */
package com.seldaro.commerce.feature.marketplace.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.marketplace.model.CartSummary
import com.seldaro.core.feature.marketplace.model.CheckoutRequest
import com.seldaro.core.feature.marketplace.model.MarketplaceOrder
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * REST calls of the marketplace feature.
 *
 * [IMarketplaceNetwork] over the Ktor REST layer (`seldaro-core` `SeldaroClient`).
 * Each operation launches a coroutine on [scope] and reports via its `onResult` callback,
 * passing `null` on a blank response, a non-success HTTP status or any failure.
 *
 * The `*Async` operations bring every outcome back as a Result; only cancellation is ever thrown.
 */
@StabilityInferred(parameters = 0)
class MarketplaceNetwork : IMarketplaceNetwork {

  /**
   * A single Json configuration from AppJson encodes every request body and decodes every
   * response, so all methods follow the same decoding rules.
   */
  private val json = AppJson.json
  /**
   * Runs the callback methods. SupervisorJob keeps one failed launch from cancelling the scope and
   * the other requests in flight. Dispatchers.Default means every onResult runs on a background
   * thread, so UI callers must switch threads themselves. Nothing in this class cancels the scope,
   * so a launched request runs on whatever happens to the caller.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

  /**
   * Returns the shared instance from Koin's root scope.
   */
  companion object {
    // Only some methods use TAG. Others pass the same text as a literal, so renaming TAG does not
    // change their log tag.
    private const val TAG = "MarketplaceNetwork"

    // Resolves the instance from Koin on every call. Koin must already be started with a
    // MarketplaceNetwork definition, otherwise getKoin or get throws.
    fun shared(): MarketplaceNetwork = KoinPlatform.getKoin().get()
  }

  /**
   * Joins the parts with "/" and passes the result, with the "/api/marketplace/" prefix, to the
   * configured endpoint builder. For example, url("orders", "o9") passes "orders/o9", url("cart")
   * passes "cart", and a call with no parts passes an empty string.
   */
  private fun url(vararg p: String) = SeldaroConfig.shared().getRestApiEndPointFor("/api/marketplace/", p.joinToString("/"))

  /**
   * Checks for a blank body before it checks the status. A 500 response with an empty body is
   * therefore logged as "blank response", not as an HTTP error, and both cases give
   * onResult(null).
   */
  override fun getCart(onResult: (CartSummary?) -> Unit) {
    scope.launch {
      // Set to true only just before a decoded value goes to onResult. The catch block uses it to
      // tell a failure inside the callback apart from a failure of the request or the decoding.
      var delivered = false
      try {
        val response = seldaroClient.get(url("cart"))
        // Reads the whole response as text. A connection or read failure here throws into the
        // catch below and becomes onResult(null).
        val body = response.bodyAsText()
        if (body.isBlank()) {
          SeldaroLogger.e(TAG, "getCart: blank response")
          onResult(null)
        } else {
          SeldaroLogger.d(TAG, "getCart: success")
          if (response.status.isSuccess()) {
            // The nullable serializer lets a JSON body of the literal null decode to null instead
            // of throwing. For example, status 200 with body "null" sets delivered and calls
            // onResult(null). A malformed body throws here, skips delivered, and ends in the catch
            // with onResult(null).
            val decoded = json.decodeFromString(CartSummary.serializer().nullable, body)
            delivered = true
            onResult(decoded)
          } else {
            SeldaroLogger.e(TAG, "getCart: HTTP ${response.status.value}")
            onResult(null)
          }
        }
      } catch (e: Throwable) {
        // Rethrown so coroutine cancellation still propagates. An exception thrown by onResult
        // itself is rethrown too, so the callback does not run a second time with null. Anything
        // else leads to onResult(null).
        if (e is CancellationException || delivered) throw e
        SeldaroLogger.e(TAG, "getCart failed: ${e.message}", e)
        onResult(null)
      }
    }
  }

  /** Add a product to the buyer's cart, sent with an `Idempotency-Key` header. */
  override fun addToCart(request: AddToCartRequest, onResult: (CartSummary?) -> Unit) {
    scope.launch {
      var delivered = false
      try {
        // A new key is made on every call, so two addToCart calls for the same product send two
        // different keys.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(url("cart/add")) {
          contentType(ContentType.Application.Json)
          header("Idempotency-Key", idempotencyKey)
          // The request is turned into a JSON string here, so the body sent is exactly the text
          // json produces, labelled with the content type set above.
          setBody(json.encodeToString(AddToCartRequest.serializer(), request))
        }
        val body = response.bodyAsText()
        if (body.isBlank()) {
          SeldaroLogger.e(TAG, "addToCart: blank response")
          onResult(null)
        } else {
          SeldaroLogger.d(TAG, "addToCart: success")
          if (response.status.isSuccess()) {
            val decoded = json.decodeFromString(CartSummary.serializer().nullable, body)
            delivered = true
            onResult(decoded)
          } else {
            SeldaroLogger.e(TAG, "addToCart: HTTP ${response.status.value}")
            onResult(null)
          }
        }
      } catch (e: Throwable) {
        // Same rule as getCart: cancellation, and any throw from an onResult call that already
        // received a decoded cart, go on to the launch. All other failures, decode errors
        // included, give onResult(null).
        if (e is CancellationException || delivered) throw e
        SeldaroLogger.e(TAG, "addToCart failed: ${e.message}", e)
        onResult(null)
      }
    }
  }

    /**
     * Same flow and outcomes as addToCart, sent as PUT through the generic request builder. The
     * early returns stand in for getCart's nested if/else.
     */
    override fun updateCartItem(
        request: UpdateCartItemRequest,
        onResult: (CartSummary?) -> Unit,
    ) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                // Built before the builder lambda, because inside it a plain url(...) call
                // resolves to the request builder's URL setter and not to the class's path helper.
                // The local then shadows the helper, and url(url) below sets the request URL from
                // this string.
                val url = url("cart/update")

                val response = seldaroClient.request {
                    method = HttpMethod.Put
                    url(url)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(UpdateCartItemRequest.serializer(), request))
                }
                val body = response.bodyAsText()

                if (body.isBlank()) {
                    SeldaroLogger.e("MarketplaceNetwork", "updateCartItem: blank response")
                    onResult(null)
                    // Ends the coroutine once null has been delivered. Without this return,
                    // execution would fall through to the status check and call onResult a second
                    // time.
                    return@launch
                }

                SeldaroLogger.d("MarketplaceNetwork", "updateCartItem: success")

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("MarketplaceNetwork", "updateCartItem: HTTP ${response.status.value}")
                    onResult(null)
                    // Same early exit as the blank case: one null delivery, then the coroutine
                    // ends.
                    return@launch
                }

                // Decoded with the nullable serializer, so a 2xx body of "null" reaches onResult
                // as null with delivered set.
                val dto: CartSummary? = json.decodeFromString(CartSummary.serializer().nullable, body)
                delivered = true
                onResult(dto)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e("MarketplaceNetwork", "updateCartItem failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Sends a DELETE with productId as the last path segment; productId "p1" targets
     * "cart/remove/p1". The updated cart is decoded from the response body, so a successful DELETE
     * that returns an empty body still gives onResult(null).
     */
    override fun removeFromCart(
        productId: String,
        onResult: (CartSummary?) -> Unit,
    ) {
        scope.launch {
            var delivered = false
            try {
                val url = url("cart/remove", productId)

                val response = seldaroClient.request {
                    method = HttpMethod.Delete
                    url(url)
                }
                val body = response.bodyAsText()

                if (body.isBlank()) {
                    SeldaroLogger.e("MarketplaceNetwork", "removeFromCart: blank response")
                    onResult(null)
                    // Stops after the single null delivery, as in updateCartItem.
                    return@launch
                }

                SeldaroLogger.d("MarketplaceNetwork", "removeFromCart: success")

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("MarketplaceNetwork", "removeFromCart: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                val dto: CartSummary? = json.decodeFromString(CartSummary.serializer().nullable, body)
                delivered = true
                onResult(dto)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e("MarketplaceNetwork", "removeFromCart failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    // clearCart and checkout run their HTTP requests on a background scope
    // and report the outcome through a callback.
    override fun clearCart(onResult: (Boolean) -> Unit) {
        // Uses only the status code; the response body is never read, so an empty 204 response
        // counts as success.
        scope.launch {
            var delivered = false
            try {
                val resp = seldaroClient.request {
                    method = HttpMethod.Delete
                    // Qualified with this@MarketplaceNetwork so the class's path helper is called.
                    // An unqualified url(...) inside the builder would resolve to the request
                    // builder's setter.
                    url(this@MarketplaceNetwork.url("cart/clear"))
                }
                // The 200..299 range decides the result. For example, 204 gives true, while 304 or
                // 404 gives false.
                if (resp.status.value in 200..299) {
                    SeldaroLogger.d("MarketplaceNetwork", "clearCart: success")
                    // Set before onResult(true), so if the callback throws, the catch rethrows
                    // instead of following up with onResult(false).
                    delivered = true
                    onResult(true)
                } else {
                    SeldaroLogger.e("MarketplaceNetwork", "clearCart: unexpected status ${resp.status.value}")
                    onResult(false)
                }
            } catch (ce: CancellationException) {
                // Caught ahead of Throwable, so cancellation leaves without logging and without a
                // false callback.
                throw ce
            } catch (e: Throwable) {
                // Only a throw from onResult(true) gets here with delivered set. Request failures
                // give onResult(false).
                if (delivered) throw e
                SeldaroLogger.e("MarketplaceNetwork", "clearCart failed: ${e.message}", e)
                onResult(false)
            }
        }
    }

    /**
     * Unlike the cart callbacks, checks the status before logging success. "checkout: success" is
     * therefore logged only for a 2xx response with a non-blank body.
     */
    override fun checkout(request: CheckoutRequest, onResult: (MarketplaceOrder?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                // Made once per checkout call, so a caller that retries by calling checkout again
                // sends a different key.
                val idempotencyKey = IdempotencyKey.fresh()
                val resp = seldaroClient.request {
                    method = HttpMethod.Post
                    url(this@MarketplaceNetwork.url("checkout"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(CheckoutRequest.serializer(), request))
                }
                val body = resp.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e("MarketplaceNetwork", "checkout: blank response")
                    onResult(null)
                    return@launch
                }
                if (!resp.status.isSuccess()) {
                    SeldaroLogger.e("MarketplaceNetwork", "checkout: HTTP ${resp.status.value}")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("MarketplaceNetwork", "checkout: success")
                // A 2xx body of "null" decodes to null and is delivered as null, the same outcome
                // as a failed request.
                val decoded = json.decodeFromString(MarketplaceOrder.serializer().nullable, body)
                delivered = true
                onResult(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                if (delivered) throw e
                SeldaroLogger.e("MarketplaceNetwork", "checkout failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /**
     * Decodes a JSON array of orders. A 2xx body "[]" gives an empty list, while "null", a blank
     * body, a non-2xx status or a failure gives null, so callers should treat empty and null
     * differently.
     */
    override fun getOrders(onResult: (List<MarketplaceOrder>?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val response = seldaroClient.get(url("orders"))
                val body = response.bodyAsText()
                if (body.isBlank()) { SeldaroLogger.e(TAG, "getOrders: blank response"); onResult(null); return@launch }

                SeldaroLogger.d(TAG, "getOrders: success")
                // The non-2xx branch gives null in place of a decoded list and still flows into
                // the delivered assignment.
                val decoded = if (response.status.isSuccess()) json.decodeFromString(ListSerializer(MarketplaceOrder.serializer()).nullable, body) else { SeldaroLogger.e(TAG, "getOrders: HTTP ${response.status.value}"); null }
                // Set on both branches, so a throw from the callback is rethrown even after a null
                // caused by an HTTP error, and onResult is not called again.
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) { if (t is CancellationException || delivered) throw t; SeldaroLogger.e(TAG, "getOrders failed: ${t.message}", t); onResult(null) }
        }
    }

    /**
     * Appends orderId as the last segment; orderId "o9" requests "orders/o9". The body is decoded
     * with the nullable order serializer.
     */
    override fun getOrderDetail(orderId: String, onResult: (MarketplaceOrder?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val response = seldaroClient.get(url("orders", orderId))
                val body = response.bodyAsText()
                if (body.isBlank()) { SeldaroLogger.e(TAG, "getOrderDetail: blank response"); onResult(null); return@launch }

                SeldaroLogger.d(TAG, "getOrderDetail: success")
                val decoded = if (response.status.isSuccess()) json.decodeFromString(MarketplaceOrder.serializer().nullable, body) else { SeldaroLogger.e(TAG, "getOrderDetail: HTTP ${response.status.value}"); null }
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) { if (t is CancellationException || delivered) throw t; SeldaroLogger.e(TAG, "getOrderDetail failed: ${t.message}", t); onResult(null) }
        }
    }

    /**
     * Suspends in the caller's coroutine instead of the class scope, so cancelling the caller
     * cancels the request. Checks run in order: body read, status, blank, decode. For example, 404
     * with body "" goes to apiErrorForErrorBody(404, ""), 200 with "" gives empty_response with
     * status 200, and 200 with "{" gives decode_error with status 200.
     */
    public override suspend fun getCartAsync(): Result<CartSummary> {
        val tag = "MarketplaceNetwork"
        val method = "getCart"
        return try {
            val http = getSeldaroClient()
            val response = http.get(url("cart"))
            // The status is captured once, before the body is read, and passed to every ApiError
            // built below.
            val code = response.status.value
            // A failed body read is returned as is, without going through the error mapping below.
            val body = response.readCappedResponseBody(tag, method)
                .getOrElse { return Result.failure(it) }
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                    Result.failure(apiErrorForErrorBody(code, body))
                }
                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            status = code
                        )
                    )
                }
                else -> try {
                    // The target type is non-nullable, so a 2xx body of "null" throws here and
                    // becomes decode_error rather than a success.
                    val parsed: CartSummary = json.decodeFromString(body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(parsed)
                } catch (e: CancellationException) {
                    // Caught ahead of Exception because CancellationException is itself an
                    // Exception. Otherwise cancellation during decoding would be reported as
                    // decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            status = code
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Reached only if the client throws for an error status instead of returning the
            // response. The conversion, including any logging, is left to
            // apiErrorForResponseException.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Placed ahead of the IOException branch because HttpRequestTimeoutException is an
            // IOException subtype. If the order were reversed, timeouts would come back as
            // network_error.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Anything not matched above, such as a failure to build the request, also becomes
            // network_error. This is the same code the I/O branch uses, so callers cannot tell the
            // two apart by code alone.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    // Posts the cart item and maps every failure to a failed Result.
    override suspend fun addToCartAsync(
        request: AddToCartRequest
    ): Result<CartSummary> {
        // Made before the try and only once, so every attempt inside this call shares one key, and
        // each new call gets a new one.
        val idempotencyKey: String = IdempotencyKey.fresh()
        val tag: String = TAG
        val method: String = "addToCart"
        // Used as a statement with explicit returns, unlike getCartAsync's expression form. The
        // mapping of every outcome is the same.
        try {
            val response = seldaroClient.post(url("cart/add")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // If encoding the request throws, the exception is neither a response, timeout nor
                // I/O error, so it lands in the final catch as network_error.
                setBody(json.encodeToString(AddToCartRequest.serializer(), request))
            }
            val status = response.status.value
            // This getOrElse returns from addToCartAsync itself. A failed body read leaves at once
            // with that failure, skipping every ApiError mapping below, including the catch
            // blocks.
            val body = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                // Error statuses are mapped from the body as read, even when that body is blank.
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = status))
            }

            return try {
                // A non-nullable decode: "null" or a body of the wrong shape throws and becomes
                // decode_error with the 2xx status.
                val decoded = json.decodeFromString(CartSummary.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                // Rethrown before the Exception branch so cancellation is not reported as a decode
                // error.
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = status,
                    )
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (exception: ResponseException) {
            // Error-status exceptions from the client go to the shared mapper with this method's
            // tag and name.
            return Result.failure(apiErrorForResponseException(exception, tag, method))
        } catch (exception: HttpRequestTimeoutException) {
            // Must stay ahead of the IOException catch, because a timeout is also an IOException.
            SeldaroLogger.e(tag, "$method timed out: ${exception.message}", exception)
            return Result.failure(
                ApiError.Timeout(
                    message = exception.message ?: "Request timed out",
                    cause = exception,
                ),
            )
        } catch (exception: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${exception.message}", exception)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = exception.message ?: "Network I/O error",
                    cause = exception,
                ),
            )
        } catch (exception: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${exception.message}", exception)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = exception.message ?: "Network request failed",
                    cause = exception,
                ),
            )
        }
    }

    /**
     * Same outcome mapping as addToCartAsync, sent with the put helper instead of a builder with
     * method set.
     */
    override suspend fun updateCartItemAsync(request: UpdateCartItemRequest): Result<CartSummary> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "MarketplaceNetwork"
        val method = "updateCartItem"
        return try {
            val response = seldaroClient.put(url("cart/update")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(UpdateCartItemRequest.serializer(), request))
            }
            val httpCode = response.status.value
            // A failure while reading the body is passed through unchanged.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                // A non-2xx status wins over a blank body, so 422 with body "" still goes to
                // apiErrorForErrorBody(422, "").
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                // The positional arguments follow the code, message, status order that other calls
                // pass by name. Code and message are both strings, so swapping them would still
                // compile.
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = json.decodeFromString(CartSummary.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Kept ahead of Exception so cancellation during decoding propagates instead
                    // of turning into decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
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
    }

    /**
     * Sends a DELETE to "cart/remove/<productId>" and expects the updated cart in a 2xx body; a
     * blank 2xx body is a failure with empty_response.
     */
    override suspend fun removeFromCartAsync(productId: String): Result<CartSummary> {
        val tag = "MarketplaceNetwork"
        val method = "removeFromCart"
        return try {
            val response = seldaroClient.delete(url("cart/remove", productId))
            val httpCode = response.status.value
            // A failed body read returns here unchanged, as in the other Async methods.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = httpCode
                    )
                )
            } else {
                try {
                    // A non-nullable decode, so a body of "null" becomes decode_error.
                    val decoded = json.decodeFromString(CartSummary.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            status = httpCode
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Covers the case where the client throws for an error status before this code sees
            // the response.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // The timeout branch comes before IOException because the timeout type extends it.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }

    /**
     * Reads only the status, never the body, and a success is always true; false is never
     * returned. A non-2xx status becomes ApiError.Server with code clear_cart_failed; for example,
     * 409 gives the message "Clear cart failed (HTTP 409)".
     */
    override suspend fun clearCartAsync(): Result<Boolean> {
        return try {
            val response = seldaroClient.delete(url("cart/clear"))

            if (response.status.isSuccess()) {
                Result.success(true)
            } else {
                SeldaroLogger.e("MarketplaceNetwork", "clearCart: HTTP ${response.status.value}")
                Result.failure(
                    ApiError.Server(
                        status = response.status.value,
                        code = "clear_cart_failed",
                        message = "Clear cart failed (HTTP ${response.status.value})"
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("MarketplaceNetwork", "clearCart failed: ${t.message}", t)
            // Unlike the other Async methods, the raw throwable is returned without wrapping in
            // ApiError, so a caller that matches on ApiError types must also handle plain
            // exceptions here.
            Result.failure(t)
        }
    }

    /**
     * Posts the checkout request with a fresh idempotency key, then turns the
     * response or any failure into a Result.
     */
    override suspend fun checkoutAsync(request: CheckoutRequest): Result<MarketplaceOrder> {
        // One key per checkout call, made outside the try so it exists before any request work.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "MarketplaceNetwork"
        val method = "checkout"
        return try {
            val response = seldaroClient.post(url("checkout")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(CheckoutRequest.serializer(), request))
            }
            val httpCode = response.status.value
            // A body-read failure ends the method here with its own Result, with no ApiError
            // mapping.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                    Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", httpCode)
                    )
                }
                else -> try {
                    // Requires a full order object; a 2xx body of "null" or an array becomes
                    // decode_error with the 2xx status.
                    val decoded = json.decodeFromString(MarketplaceOrder.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Caught before the general Exception so a cancelled checkout is not reported
                    // as a decode failure.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            httpCode
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The checkout tag and method name are passed along so the shared mapper can label its
            // result.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Must come before the IOException catch, because timeouts are IOExceptions too.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
    }

    /**
     * Uses fold in place of the getOrElse early return seen elsewhere. A body-read failure passes
     * through onFailure unchanged, while onSuccess applies the status, blank and decode checks.
     */
    override suspend fun getOrdersAsync(): Result<List<MarketplaceOrder>> {
        val tag = "MarketplaceNetwork"
        val method = "getOrders"
        return try {
            val response = seldaroClient.get(url("orders"))
            val code = response.status.value
            response.readCappedResponseBody(tag, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                        Result.failure(apiErrorForErrorBody(code, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = code))
                    } else {
                        try {
                            // A 2xx body "[]" decodes to an empty list and counts as success,
                            // while "null" throws and becomes decode_error.
                            val items = json.decodeFromString(ListSerializer(MarketplaceOrder.serializer()), body).also {
                                SeldaroLogger.d(tag, "$method: success")
                            }
                            Result.success(items)
                        } catch (e: CancellationException) {
                            // Rethrown out of the fold lambda so the outer cancellation catch
                            // rethrows it again.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = code))
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Called here in extension form, with the tag and method passed as the other methods
            // do.
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Comes before IOException because the timeout exception is an IOException subtype.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Requests "orders/<orderId>"; orderId "o9" targets "orders/o9". Handles the body read with
     * fold, like getOrdersAsync.
     */
    override suspend fun getOrderDetailAsync(orderId: String): Result<MarketplaceOrder> {
        val tag = "MarketplaceNetwork"
        val method = "getOrderDetail"
        return try {
            val client = getSeldaroClient()
            val response = client.get(url("orders", orderId))
            val httpCode = response.status.value
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", httpCode)
                        )
                    } else {
                        try {
                            // The reified call uses the non-nullable MarketplaceOrder serializer,
                            // so a body of "null" throws and becomes decode_error.
                            val decoded = json.decodeFromString<MarketplaceOrder>(body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Kept ahead of Exception so cancellation inside the fold lambda is
                            // not turned into decode_error.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    httpCode
                                )
                            )
                        }
                    }
                },
                onFailure = { error ->
                    Result.failure(error)
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Error-status exceptions raised by the client are converted by the shared mapper with
            // this method's labels.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Checked before IOException, which it extends.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // All remaining throwables become network_error with their message, or a fixed message
            // when theirs is null.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}
