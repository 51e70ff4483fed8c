/*
 * Drives the bundle view model against the backend for one business through creations, an update,
 * a deletion and a fresh view model's fetch. The boolean callbacks report whether each operation
 * succeeded. The handler's onCreateNew hook records each created bundle's name in order.
 */
package com.seldaro.commerce.feature.bundle

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.bundle.handler.ProductBundleHandler
import com.seldaro.commerce.feature.bundle.viewModel.ProductBundleViewModel
import com.seldaro.core.feature.bundle.network.UpdateProductBundleRequest
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ProductBundleJobTest {
    init { TestStart.ensure() }

    private val viewModel = ProductBundleViewModel(Business(id = "bundle-biz"))

    @Test
    fun `bundles are created, updated, deleted and listed for the business`() = runBlocking {
        val created = mutableListOf<String>()
        // Set on the shared handler, so the names collected come from creations made through this
        // view model during the test.
        ProductBundleHandler.shared().onCreateNew = { created += it.name }
        assertTrue(awaitCallback { viewModel.createBundle("Starter", listOf("p-1", "p-2"), 49.0, it) })
        assertTrue(awaitCallback { viewModel.createBundle("Pro", listOf("p-3"), 99.0, it) })
        val starter = viewModel.allBundles.value.first { it.name == "Starter" }
        // Selecting the bundle first matters because the update's effect is read back through
        // selectedBundle.
        viewModel.selectBundle(starter)
        assertTrue(awaitCallback { viewModel.updateBundle(UpdateProductBundleRequest(starter.id!!, price = 45.0), it) })
        // The request carried only a price, yet productIds stay as created, so the update keeps
        // the fields it was not given.
        assertEquals(listOf("p-1", "p-2") to 45.0, viewModel.selectedBundle.value.let { it.productIds to it.price })
        assertTrue(awaitCallback { viewModel.deleteBundle(starter.id!!, it) })

        // A new view model reads from the backend, so the absence of Starter shows the delete
        // reached the backend.
        val fresh = ProductBundleViewModel(Business(id = "bundle-biz"))
        assertTrue(awaitCallback { fresh.fetchAllBundles(it) })
        assertEquals(listOf("Pro"), fresh.allBundles.value.map { it.name })
        assertEquals(listOf("Starter", "Pro"), created)
    }

    @Test
    fun `an unknown bundle is neither updated nor deleted`() = runBlocking {
        assertFalse(awaitCallback { viewModel.updateBundle(UpdateProductBundleRequest("no-such", price = 1.0), it) })
        assertFalse(awaitCallback { viewModel.deleteBundle("no-such", it) })
    }
}
