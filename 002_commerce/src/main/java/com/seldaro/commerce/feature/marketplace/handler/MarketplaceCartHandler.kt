/*
 * Runs cart and order operations in the background and publishes their results through a
 * repository that callers read. Every public method follows the same path: on the handler's own
 * coroutine scope it sets the repository's loading flag, calls the matching network method with a
 * callback, and in that callback stores any non-null result and clears the loading flag. All
 * operations share that one loading flag. The repository and the network layer are both taken from
 * the Koin root scope when the handler is built.
 */
package com.seldaro.commerce.feature.marketplace.handler

import com.seldaro.commerce.feature.marketplace.network.AddToCartRequest
import com.seldaro.commerce.feature.marketplace.network.MarketplaceNetwork
import com.seldaro.commerce.feature.marketplace.network.UpdateCartItemRequest
import com.seldaro.commerce.feature.marketplace.repository.MarketplaceCartRepository
import com.seldaro.core.feature.marketplace.model.CartSummary
import com.seldaro.core.feature.marketplace.model.CheckoutRequest
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Cart and order operations handler. Each call marks the repository as loading,
 * hands the request to the network layer and puts its answer in the repository.
 */
class MarketplaceCartHandler {

    /**
     * This is public so that callers can read cart and order state from it; Koin must already be
     * started when the handler is constructed.
     */
    val repository: MarketplaceCartRepository =
        KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    companion object {
        // Resolves the handler from the Koin root scope, so whether callers share one instance
        // depends on how it is registered there.
        fun shared(): MarketplaceCartHandler =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get<MarketplaceCartHandler>()
        private const val TAG = "MarketplaceCartHandler"
    }
    private val network: MarketplaceNetwork =
        KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope, so later calls still
     * run, and the handler logs any uncaught exception under the TAG.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
                SeldaroScope.loggingExceptionHandler(TAG)
    )

    fun fetchCart() {
        scope.launch {
            repository.emitIsLoading(true)
            // The callback launches again on the scope so that the emits run on this dispatcher
            // and under the logging handler, whatever thread invokes the callback.
            network.getCart { response ->
                scope.launch {
                    // A null response leaves the stored cart as it was, but the loading flag is
                    // still cleared.
                    response?.let { repository.emitCart(it) }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    /**
     * The quantity defaults to 1, so addToCart(p, s) sends a request for a single unit.
     */
    fun addToCart(productId: String, storeId: String, quantity: Int = 1) {
        scope.launch {
            repository.emitIsLoading(true)
            network.addToCart(AddToCartRequest(productId, storeId, quantity)) { response ->
                scope.launch {
                    response?.let { repository.emitCart(it) }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun updateCartItem(productId: String, quantity: Int) {
        scope.launch {
            repository.emitIsLoading(true)
            network.updateCartItem(UpdateCartItemRequest(productId, quantity)) { response ->
                scope.launch {
                    response?.let { repository.emitCart(it) }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun removeFromCart(productId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            network.removeFromCart(productId) { response ->
                scope.launch {
                    response?.let { repository.emitCart(it) }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun clearCart() {
        scope.launch {
            repository.emitIsLoading(true)
            network.clearCart { success ->
                scope.launch {
                    // This callback reports only success, so the handler stores an empty
                    // CartSummary() locally; on failure the old cart stays.
                    if (success) repository.emitCart(CartSummary())
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun checkout(request: CheckoutRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.checkout(request) { response ->
                scope.launch {
                    // Checkout results go to the same selected-order slot as fetchOrderDetail, so
                    // whichever response arrives last is the one kept.
                    response?.let { repository.emitSelectedOrder(it) }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun fetchOrders() {
        scope.launch {
            repository.emitIsLoading(true)
            network.getOrders { response ->
                scope.launch {
                    // A null order list keeps the previous orders in the repository.
                    response?.let { repository.emitOrders(it) }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun fetchOrderDetail(orderId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            network.getOrderDetail(orderId) { response ->
                scope.launch {
                    response?.let { repository.emitSelectedOrder(it) }
                    repository.emitIsLoading(false)
                }
            }
        }
    }
}
