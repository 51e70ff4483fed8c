/*
 * Sends cart, invoice and customer requests to the REST API and turns each reply into a Result. A
 * callback method such as addToCart launches the matching *Async method on a private scope. That
 * method calls the one generic post with a fixed path, an operation name and the two serializers.
 * post builds the URL, sends JSON and maps every outcome to either a value or an ApiError. Calls
 * share only the Json instance and the scope.
 */
package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.cart.network.CartItemResponse
import com.seldaro.core.feature.cart.network.CartRequest
import com.seldaro.core.feature.cart.network.CartStatusResponse
import com.seldaro.core.feature.cart.network.CartTotalResponse
import com.seldaro.core.feature.cart.network.RemoveCartItemRequest
import com.seldaro.core.feature.cart.network.RetrieveCartItemsResponse
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.feature.customer.network.FetchCustomerResponse
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.feature.customer.network.FindCustomerResponse
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import com.seldaro.core.feature.customer.network.UpdateCustomerResponse
import com.seldaro.core.feature.invoice.network.CreateCustomerInvoiceRequest
import com.seldaro.core.feature.invoice.network.CreateCustomerInvoiceResponse
import com.seldaro.core.handler.SeldaroScope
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * REST implementation of [ICartNetwork]: cart ops post to `/api/cart/`, invoice ops to
 * `/api/invoice/`, customer ops to `/api/customer/`. Each has a suspend form returning a Result
 * with an [ApiError]; the callback form runs it on this instance's scope and reports a failure
 * as null.
 */
class CartNetwork : ICartNetwork {
    /**
     * The shared app Json, used both to encode request bodies and to decode responses in post.
     */
    val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed launch from cancelling the rest, and the handler logs
     * whatever escapes. Callbacks therefore run on a Dispatchers.Default thread, not on the
     * caller's thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    override fun addToCart(request: CartItem, onResult: (CartItem?) -> Unit) {
        // Only the payload of the CartItemResponse reaches the callback, so a success without a
        // payload and a failure both arrive as null.
        scope.launch { onResult(addToCartAsync(request).getOrNull()?.payload) }
    }

    override fun updateCartItem(request: CartItem, onResult: (CartItem?) -> Unit) {
        scope.launch { onResult(updateCartItemAsync(request).getOrNull()?.payload) }
    }

    override fun removeFromCart(cartItemId: String, onResult: (CartStatusResponse?) -> Unit) {
        // Wraps the bare id in a RemoveCartItemRequest before posting; the callback gets the whole
        // status response.
        scope.launch { onResult(removeFromCartAsync(cartItemId).getOrNull()) }
    }

    override fun retrieveCart(userId: String, businessId: String, storeId: String, onResult: (RetrieveCartItemsResponse?) -> Unit) {
        // The three ids are packed into one CartRequest, the same request that the clear and total
        // calls send.
        scope.launch { onResult(retrieveCartAsync(CartRequest(userId, businessId, storeId)).getOrNull()) }
    }

    override fun clearCart(userId: String, businessId: String, storeId: String, onResult: (CartStatusResponse?) -> Unit) {
        scope.launch { onResult(clearCartAsync(CartRequest(userId, businessId, storeId)).getOrNull()) }
    }

    override fun getCartTotal(userId: String, businessId: String, storeId: String, onResult: (CartTotalResponse?) -> Unit) {
        scope.launch { onResult(getCartTotalAsync(CartRequest(userId, businessId, storeId)).getOrNull()) }
    }

    override fun findInvoice(request: FindCustomerRequest, onResult: (FindCustomerResponse?) -> Unit) {
        scope.launch { onResult(findInvoiceAsync(request).getOrNull()) }
    }

    override fun createCustomerInvoice(request: CreateCustomerInvoiceRequest, onResult: (CreateCustomerInvoiceResponse?) -> Unit) {
        scope.launch { onResult(createCustomerInvoiceAsync(request).getOrNull()) }
    }

    override fun updateCustomer(request: UpdateCustomerRequest, onResult: (UpdateCustomerResponse?) -> Unit) {
        scope.launch { onResult(updateCustomerAsync(request).getOrNull()) }
    }

    override fun retrieveCustomer(request: FetchCustomerRequest, onResult: (FetchCustomerResponse?) -> Unit) {
        scope.launch { onResult(retrieveCustomerAsync(request).getOrNull()) }
    }

    suspend fun addToCartAsync(request: CartItem): Result<CartItemResponse> =
        post(CART, "ADD_TO_CART", request, CartItem.serializer(), CartItemResponse.serializer())

    suspend fun updateCartItemAsync(request: CartItem): Result<CartItemResponse> =
        post(CART, "UPDATE_CART_ITEM", request, CartItem.serializer(), CartItemResponse.serializer())

    suspend fun removeFromCartAsync(cartItemId: String): Result<CartStatusResponse> =
        post(CART, "REMOVE_FROM_CART", RemoveCartItemRequest(cartItemId), RemoveCartItemRequest.serializer(), CartStatusResponse.serializer())

    suspend fun retrieveCartAsync(request: CartRequest): Result<RetrieveCartItemsResponse> =
        post(CART, "RETRIEVE_CART", request, CartRequest.serializer(), RetrieveCartItemsResponse.serializer())

    suspend fun clearCartAsync(request: CartRequest): Result<CartStatusResponse> =
        post(CART, "CLEAR_CART", request, CartRequest.serializer(), CartStatusResponse.serializer())

    suspend fun getCartTotalAsync(request: CartRequest): Result<CartTotalResponse> =
        post(CART, "GET_CART_TOTAL", request, CartRequest.serializer(), CartTotalResponse.serializer())

    /**
     * Posts FIND_CUSTOMER to the customer path and decodes a FindCustomerResponse.
     */
    suspend fun findInvoiceAsync(request: FindCustomerRequest): Result<FindCustomerResponse> =
        post(CUSTOMER, "FIND_CUSTOMER", request, FindCustomerRequest.serializer(), FindCustomerResponse.serializer())

    /**
     * The only call in this class that goes to the invoice path.
     */
    suspend fun createCustomerInvoiceAsync(request: CreateCustomerInvoiceRequest): Result<CreateCustomerInvoiceResponse> =
        post(INVOICE, "CREATE_CUSTOMER_INVOICE", request, CreateCustomerInvoiceRequest.serializer(), CreateCustomerInvoiceResponse.serializer())

    suspend fun updateCustomerAsync(request: UpdateCustomerRequest): Result<UpdateCustomerResponse> =
        post(CUSTOMER, "UPDATE_CUSTOMER", request, UpdateCustomerRequest.serializer(), UpdateCustomerResponse.serializer())

    suspend fun retrieveCustomerAsync(request: FetchCustomerRequest): Result<FetchCustomerResponse> =
        post(CUSTOMER, "FETCH_CUSTOMER", request, FetchCustomerRequest.serializer(), FetchCustomerResponse.serializer())

    /**
     * Posts [request] as JSON with a fresh Idempotency-Key: a decodable 2xx body gives success, a
     * non-2xx maps its error body, a blank 2xx is empty_response, an unreadable one decode_error.
     */
    private suspend fun <Req, Res> post(
        path: String,
        op: String,
        request: Req,
        requestSerializer: KSerializer<Req>,
        responseSerializer: KSerializer<Res>,
    ): Result<Res> {
        // One key per call to post: two calls for the same cart change send two different keys.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // The endpoint comes from SeldaroConfig by path and operation, e.g. CART with
            // ADD_TO_CART.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(path, op)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // The request is encoded here with requestSerializer, so each call site chooses
                // the serializer explicitly.
                setBody(json.encodeToString(requestSerializer, request))
            }
            val httpCode = response.status.value
            // The capped body is read before the status check so that the error mapping can see
            // it; a read failure returns from post at once through getOrElse.
            val body = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($httpCode)")
                // For example, a 404 with an error body becomes whatever apiErrorForErrorBody
                // builds from 404 and that text.
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // A 2xx with only whitespace, e.g. 200 with "  ", fails as empty_response carrying 200
            // and never reaches the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            try {
                Result.success(json.decodeFromString(responseSerializer, body)).also { SeldaroLogger.d(TAG, "$op: success") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                // A 2xx body that is not the expected JSON shape fails as decode_error, and the
                // status code is kept.
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) {
            // Cancellation must escape; otherwise the Throwable catch would report a cancelled
            // call as network_error.
            throw e
        } catch (e: ResponseException) {
            // Ktor's ResponseException is mapped by apiErrorForResponseException, which also gets
            // the op for its logs.
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            // Caught ahead of IOException, which Ktor's timeout exception extends, so timeouts
            // come out as ApiError.Timeout.
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Any other throwable, Errors included, becomes a network_error failure, so post
            // throws only on cancellation.
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        /**
         * Looks the instance up in Koin rather than constructing a new one.
         */
        fun shared(): CartNetwork = SeldaroKoin.get()

        private const val TAG = "CartNetwork"
        /**
         * Base paths that getRestApiEndPointFor joins with an operation name.
         */
        private const val CART = "/api/cart/"
        private const val INVOICE = "/api/invoice/"
        private const val CUSTOMER = "/api/customer/"
    }
}
