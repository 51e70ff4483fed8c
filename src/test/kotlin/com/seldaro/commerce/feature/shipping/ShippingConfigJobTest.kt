/*
 * Tests shipping configs through the shipping config handler and through the shipping network
 * taken from SeldaroKoin. The handler's repository exposes a config flow and an isLoading flow.
 * The handler tests create, update and refetch a store's config, check that an update of an
 * unknown id clears the config, and wait for loading to finish. The network test deletes a config
 * through the callback form and then expects retrieval for that store to fail with 404.
 */
package com.seldaro.commerce.feature.shipping

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.shipping.handler.ShippingConfigHandler
import com.seldaro.commerce.feature.shipping.network.WooCommShippingNetwork
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.shipping.model.ShippingConfig
import com.seldaro.core.feature.shipping.network.CreateShippingConfigRequest
import com.seldaro.core.feature.shipping.network.RetrieveShippingConfigRequest
import com.seldaro.core.feature.shipping.network.UpdateShippingConfigRequest
import com.seldaro.commerce.awaitCallback
import com.seldaro.commerce.awaitValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking

class ShippingConfigJobTest {
    init { TestStart.ensure() }

    private val handler = ShippingConfigHandler.shared()
    private val config = handler.repository.config

    @Test
    fun `a store's shipping config is created, updated and fetched back`() = runBlocking {
        handler.createConfig(CreateShippingConfigRequest("business-1", "ship-store", flatRate = 40.0, freeShippingThreshold = 400.0))
        val created = config.awaitValue { it?.storeId == "ship-store" }!!
        handler.updateConfig(UpdateShippingConfigRequest(id = created.id!!, businessId = "business-1", flatRate = 55.0))
        config.awaitValue { it?.flatRate == 55.0 }

        // Clearing first makes sure the config awaited next comes from the fetch and not from the
        // update still held in the flow.
        handler.repository.clear()
        handler.fetchConfig("business-1", "ship-store")
        val fetched = config.awaitValue { it != null }!!
        assertEquals(created.copy(flatRate = 55.0), fetched)
        // awaitValue returns the value that met the condition, here false once loading has
        // finished.
        assertFalse(handler.repository.isLoading.awaitValue { !it })
    }

    @Test
    fun `an update of an unknown config clears the config and ends loading`() = runBlocking {
        handler.createConfig(CreateShippingConfigRequest("business-1", "other-store"))
        config.awaitValue { it?.storeId == "other-store" }
        // The id matches no config, so the handler ends with a null config.
        handler.updateConfig(UpdateShippingConfigRequest(id = "no-such-config", flatRate = 1.0))
        config.awaitValue { it == null }
        assertFalse(handler.repository.isLoading.awaitValue { !it })
    }

    @Test
    fun `the shipping network deletes a config, after which the store has none`() = runBlocking {
        val network = SeldaroKoin.get<WooCommShippingNetwork>()
        val created = network.createAsync(CreateShippingConfigRequest("business-1", "closing-store", flatRate = 10.0)).getOrThrow()
        // The delete callback hands back the deleted config, which must equal the one created.
        assertEquals(created, awaitCallback<ShippingConfig?> { network.delete(created.id!!, "business-1", it) })
        val error = network.retrieveAsync(RetrieveShippingConfigRequest("business-1", "closing-store")).exceptionOrNull()
        assertEquals(404, assertIs<ApiError.Server>(error).status)
    }
}
