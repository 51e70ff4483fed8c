package com.seldaro.commerce.feature.marketplace

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.marketplace.handler.MarketplaceCartHandler
import com.seldaro.commerce.feature.marketplace.network.MarketplaceNetwork
import com.seldaro.commerce.feature.marketplace.network.UpdateCartItemRequest
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.marketplace.model.CartSummary
import com.seldaro.core.feature.marketplace.model.CheckoutRequest
import com.seldaro.core.feature.marketplace.model.MarketplaceOrder
import com.seldaro.example.start.awaitValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class MarketplaceCartJobTest {
    init { TestStart.ensure() }

    private val handler = MarketplaceCartHandler.shared()
    private val network = MarketplaceNetwork.shared()

    private suspend fun until(check: suspend () -> Boolean) = withTimeout(5_000) { while (!check()) delay(20) }

    private suspend fun <T> reported(call: ((T) -> Unit) -> Unit): T =
        CompletableDeferred<T>().also { done -> call { done.complete(it) } }.let { withTimeout(5_000) { it.await() } }

    @Test
    fun `items added, changed and removed through the handler are checked out as one order`() = runBlocking {
        network.clearCartAsync().getOrThrow()
        handler.addToCart("m-1", "store-1", 2)
        handler.repository.cart.awaitValue { it?.itemCount == 2 }
        handler.addToCart("m-2", "store-1")
        handler.addToCart("m-1", "store-1")
        until { network.getCartAsync().getOrThrow().itemCount == 4 }
        handler.updateCartItem("m-2", 4)
        handler.removeFromCart("m-1")
        until { network.getCartAsync().getOrThrow().items.map { it.productId to it.quantity } == listOf("m-2" to 4) }

        handler.checkout(CheckoutRequest("address-1", "CARD"))
        val order = handler.repository.selectedOrder.awaitValue { it?.status == "PLACED" }!!
        assertEquals(4, order.itemCount)
        assertEquals(0, network.getCartAsync().getOrThrow().itemCount)
        handler.fetchOrders()
        handler.repository.orders.awaitValue { order in it }
        assertEquals(order, reported<MarketplaceOrder?> { network.getOrderDetail(order.id!!, it) })
        handler.clearCart()
        handler.repository.cart.awaitValue { it?.itemCount == 0 }
        until { !handler.repository.isLoading.value }
    }

    @Test
    fun `a product not in the cart, an empty checkout and an unknown order are failures`() = runBlocking {
        network.clearCartAsync().getOrThrow()
        assertNull(reported<CartSummary?> { network.updateCartItem(UpdateCartItemRequest("no-such-product", 1), it) })
        assertNull(reported<CartSummary?> { network.removeFromCart("no-such-product", it) })
        val empty = network.checkoutAsync(CheckoutRequest("address-1", "CARD")).exceptionOrNull()
        assertTrue(empty is ApiError.Server && empty.status == 400, "$empty")
        assertTrue(network.getOrderDetailAsync("no-such-order").exceptionOrNull() is ApiError.Server)
        assertTrue(reported<Boolean> { network.clearCart(it) })
    }
}
