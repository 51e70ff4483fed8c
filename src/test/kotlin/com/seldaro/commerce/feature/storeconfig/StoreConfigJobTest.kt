/*
 * Seeds one delivery type, one payment method and one gateway at their backend paths. It then runs
 * the shared store config handler's three fetches and checks that each lands in its own repository
 * flow.
 */
package com.seldaro.commerce.feature.storeconfig

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.platform.seed
import com.seldaro.commerce.eventually
import com.seldaro.commerce.feature.storeconfig.handler.StoreConfigHandler
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class StoreConfigJobTest {
    init { TestStart.ensure() }

    @Test
    fun `delivery types, payment methods and gateways are fetched into the repository`() = runBlocking {
        seed("store/config/delivery-types", """{"id":"pickup","name":"Store pickup"}""")
        seed("store/config/payment-methods", """{"id":"cash","name":"Cash"}""")
        seed("store/config/payment-gateways", """{"id":"stripe","name":"Stripe"}""")
        val handler = StoreConfigHandler.shared()
        handler.fetchDeliveryTypes()
        handler.fetchPaymentMethods()
        handler.fetchPaymentGateways()
        val repo = handler.repository
        // The fetches return before their data arrives, so this waits until all three lists are
        // non-empty before the exact ids are compared.
        eventually { repo.paymentGateways.value.isNotEmpty() && repo.deliveryTypes.value.isNotEmpty() && repo.paymentMethods.value.isNotEmpty() }
        assertEquals(listOf("pickup"), repo.deliveryTypes.value.map { it.id })
        assertEquals(listOf("cash"), repo.paymentMethods.value.map { it.id })
        assertEquals(listOf("stripe"), repo.paymentGateways.value.map { it.id })
    }
}
