/*
 * Tests PaymentViewModel's create and find against the test backend. Orders are seeded straight
 * into the IOrderRepository resolved from SeldaroKoin, and the stored payments are read raw from
 * the backend's payment table. The tests check that address and pricing come from the cached
 * order, that NavArgs values take precedence over the order, and that a payment without an address
 * is TAKE_AWAY.
 */
package com.seldaro.commerce.feature.payment

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.order.repository.IOrderRepository
import com.seldaro.commerce.feature.payment.viewModel.PaymentViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.order.model.Order
import com.seldaro.core.feature.payment.model.Payment
import com.seldaro.core.navigation.NavArgs
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive

class PaymentJobTest {
    private val backend = TestStart.ensure()
    private val viewModel = PaymentViewModel()

    /**
     * Reads one field of a stored payment as its text content; the !! and the cast make a missing
     * record or field fail the test.
     */
    private fun stored(id: String, field: String) = (backend.table("payment")[id]!![field] as JsonPrimitive).content

    @Test
    fun `a payment is created for a cached order and found again by its id`() = runBlocking {
        SeldaroKoin.get<IOrderRepository>().emitAllOrder(listOf(Order(id = "order-1", addressId = "address-7", pricingId = "pricing-3")))
        val created = awaitCallback<Payment?> { viewModel.create(NavArgs(orderId = "order-1"), it) }!!
        // The order's address-7 and pricing-3 are copied onto the payment, and having an address
        // makes its type DELIVERY.
        assertEquals(listOf("address-7", "pricing-3", "DELIVERY"), listOf("addressId", "pricingId", "type").map { stored(created.id, it) })

        assertEquals(created, awaitCallback<Payment?> { viewModel.find(created.id, it) })
        // An unknown payment id gives null through the callback.
        assertNull(awaitCallback<Payment?> { viewModel.find("no-such-payment", it) })
    }

    @Test
    fun `nav args win over the order, and a payment without an address is take-away`() = runBlocking {
        SeldaroKoin.get<IOrderRepository>().emitAllOrder(listOf(Order(id = "order-2", addressId = "address-order")))
        val fromArgs = awaitCallback<Payment?> { viewModel.create(NavArgs(orderId = "order-2", addressId = "address-nav"), it) }!!
        // The address from NavArgs wins over the order's address-order.
        assertEquals("address-nav", stored(fromArgs.id, "addressId"))

        val takeAway = awaitCallback<Payment?> { viewModel.create(NavArgs(orderId = "unknown-order"), it) }!!
        // An order that is not cached leaves the payment without an address, so its type is
        // TAKE_AWAY; its business is expected to be business-1.
        assertEquals("TAKE_AWAY" to "business-1", stored(takeAway.id, "type") to stored(takeAway.id, "business"))
    }
}
