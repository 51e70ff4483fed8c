/*
 * Declares the marketplace cart and order operations in two styles: callback methods that report
 * through onResult, and suspend methods that return a Result. Each callback method has a suspend
 * counterpart that takes the same arguments. Callers can use whichever style fits their threading.
 */
package com.seldaro.commerce.feature.marketplace.network

import com.seldaro.core.feature.marketplace.model.CartSummary
import com.seldaro.core.feature.marketplace.model.CheckoutRequest
import com.seldaro.core.feature.marketplace.model.MarketplaceOrder

interface IMarketplaceNetwork {
    fun getCart(onResult: (CartSummary?) -> Unit)
    fun addToCart(request: AddToCartRequest, onResult: (CartSummary?) -> Unit)
    fun updateCartItem(request: UpdateCartItemRequest, onResult: (CartSummary?) -> Unit)
    fun removeFromCart(productId: String, onResult: (CartSummary?) -> Unit)
    /**
     * Clearing reports only a Boolean rather than a nullable summary, so a successful clear does
     * not hand back the emptied cart.
     */
    fun clearCart(onResult: (Boolean) -> Unit)
    fun checkout(request: CheckoutRequest, onResult: (MarketplaceOrder?) -> Unit)
    fun getOrders(onResult: (List<MarketplaceOrder>?) -> Unit)
    fun getOrderDetail(orderId: String, onResult: (MarketplaceOrder?) -> Unit)

    /**
     * In the suspend style a failure arrives as a failed Result rather than as null.
     */
    suspend fun getCartAsync(): Result<CartSummary>
    suspend fun addToCartAsync(request: AddToCartRequest): Result<CartSummary>
    suspend fun updateCartItemAsync(request: UpdateCartItemRequest): Result<CartSummary>
    suspend fun removeFromCartAsync(productId: String): Result<CartSummary>
    suspend fun clearCartAsync(): Result<Boolean>
    suspend fun checkoutAsync(request: CheckoutRequest): Result<MarketplaceOrder>
    suspend fun getOrdersAsync(): Result<List<MarketplaceOrder>>
    suspend fun getOrderDetailAsync(orderId: String): Result<MarketplaceOrder>
}
