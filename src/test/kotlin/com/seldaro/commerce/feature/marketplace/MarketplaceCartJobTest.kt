/*
 * Exercises the marketplace cart against the test backend that TestStart.ensure starts. It drives
 * the cart through the shared MarketplaceCartHandler, whose repository flows are awaited, and
 * checks the outcome through the shared MarketplaceNetwork. The first test takes one cart from
 * empty to a placed order and back to empty. The second checks how a missing product, an empty
 * checkout and an unknown order fail. Both tests clear the cart first, because the handler and
 * network are the same shared instances in every test and leftover items would change the counts.
 */
package com.seldaro.commerce.feature.marketplace

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.awaitCallback
import com.seldaro.commerce.awaitValue
import com.seldaro.commerce.eventually
import com.seldaro.commerce.feature.marketplace.handler.MarketplaceCartHandler
import com.seldaro.commerce.feature.marketplace.network.MarketplaceNetwork
import com.seldaro.commerce.feature.marketplace.network.UpdateCartItemRequest
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.marketplace.model.CartSummary
import com.seldaro.core.feature.marketplace.model.CheckoutRequest
import com.seldaro.core.feature.marketplace.model.MarketplaceOrder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class MarketplaceCartJobTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the backend is
     * started before the shared handler and network below are fetched.
     */
    init { TestStart.ensure() }

    private val handler = MarketplaceCartHandler.shared()
    private val network = MarketplaceNetwork.shared()

    @Test
    fun `items added, changed and removed through the handler are checked out as one order`() = runBlocking {
        network.clearCartAsync().getOrThrow()
        handler.addToCart("m-1", "store-1", 2)
        // Waits until the repository shows the first add before adding more; m-1 with quantity 2
        // gives an itemCount of 2.
        handler.repository.cart.awaitValue { it?.itemCount == 2 }
        handler.addToCart("m-2", "store-1")
        handler.addToCart("m-1", "store-1")
        // itemCount counts quantities rather than lines: 2 of m-1, plus 1 of m-2, plus 1 more of
        // m-1 makes 4.
        assertTrue(eventually { network.getCartAsync().getOrThrow().itemCount == 4 })
        handler.updateCartItem("m-2", 4)
        handler.removeFromCart("m-1")
        // After m-2 is set to 4 and m-1 is removed, the cart's only line is m-2 with quantity 4.
        assertTrue(eventually { network.getCartAsync().getOrThrow().items.map { it.productId to it.quantity } == listOf("m-2" to 4) })

        handler.checkout(CheckoutRequest("address-1", "CARD"))
        // The checked-out order holds m-2's 4 items, and checkout must leave the backend cart
        // empty.
        val order = handler.repository.selectedOrder.awaitValue { it?.status == "PLACED" }!!
        assertEquals(4, order.itemCount)
        assertEquals(0, network.getCartAsync().getOrThrow().itemCount)
        handler.fetchOrders()
        handler.repository.orders.awaitValue { order in it }
        // The callback form of getOrderDetail must return the same order that the handler stored
        // in its repository.
        assertEquals(order, awaitCallback<MarketplaceOrder?> { network.getOrderDetail(order.id!!, it) })
        handler.clearCart()
        handler.repository.cart.awaitValue { it?.itemCount == 0 }
        // isLoading is checked last, after every handler call above has had time to finish.
        assertTrue(eventually { !handler.repository.isLoading.value })
    }

    @Test
    fun `a product not in the cart, an empty checkout and an unknown order are failures`() = runBlocking {
        network.clearCartAsync().getOrThrow()
        // In the callback forms a failure arrives as null rather than as an error, so updating or
        // removing a product that is not in the cart gives null.
        assertNull(awaitCallback<CartSummary?> { network.updateCartItem(UpdateCartItemRequest("no-such-product", 1), it) })
        assertNull(awaitCallback<CartSummary?> { network.removeFromCart("no-such-product", it) })
        val empty = network.checkoutAsync(CheckoutRequest("address-1", "CARD")).exceptionOrNull()
        // The Result form reports an empty checkout as ApiError.Server with status 400; the
        // message prints the actual error when the check fails.
        assertTrue(empty is ApiError.Server && empty.status == 400, "$empty")
        assertTrue(network.getOrderDetailAsync("no-such-order").exceptionOrNull() is ApiError.Server)
        // Clearing a cart that is already empty still reports true.
        assertTrue(awaitCallback<Boolean> { network.clearCart(it) })
    }
}
