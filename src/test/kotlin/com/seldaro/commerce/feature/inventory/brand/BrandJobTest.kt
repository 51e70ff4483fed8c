/*
 * Creates, renames, deletes and lists brands through a view model bound to the current business,
 * reading its allBrand list straight after each awaited callback. A second view model then shows
 * what a fresh fetch returns.
 */
package com.seldaro.commerce.feature.inventory.brand

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.brand.viewmodel.BrandViewModel
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class BrandJobTest {
    init { TestStart.ensure() }

    /**
     * The view model is bound to the business value at the time this field is built.
     */
    private val viewModel = BrandViewModel(BusinessHandler.shared().business.value)

    @Test
    fun `brands are created, listed, updated and deleted through the backend`() = runBlocking {
        // awaitCallback suspends until the view model reports success or failure as a Boolean.
        assertTrue(awaitCallback { viewModel.createNewBrand("Acme", "Tools", it) })
        assertTrue(awaitCallback { viewModel.createNewBrand("Zenith", "Watches", it) })
        // allBrand already holds Acme once the callback has fired, so no polling is needed here.
        val acme = viewModel.allBrand.value.first { it.name == "Acme" }

        assertTrue(awaitCallback { viewModel.updateBrand("Acme Pro", acme.id!!, "Pro tools", it) })
        assertEquals("Acme Pro", viewModel.allBrand.value.first { it.id == acme.id }.name)

        assertTrue(awaitCallback { viewModel.deleteBrand(acme.id!!, it) })
        assertTrue(viewModel.allBrand.value.none { it.id == acme.id })

        // A fresh view model lists the business's brands from the local table.
        val fresh = BrandViewModel(BusinessHandler.shared().business.value)
        // fetchAllBrand gives no callback, so a fixed 200 ms wait follows.
        fresh.fetchAllBrand()
        delay(200)
        // A set is compared, so order is ignored; Acme is gone because it was deleted above.
        assertEquals(setOf("Zenith"), fresh.allBrand.value.map { it.name }.toSet())
        // Ending on Unit makes runBlocking, and so the test method, return Unit.
        Unit
    }

    @Test
    fun `deleting an id the backend does not hold answers false`() = runBlocking {
        // An id the backend does not hold makes the callback answer false.
        assertFalse(awaitCallback { viewModel.deleteBrand("no-such-brand", it) })
    }
}
