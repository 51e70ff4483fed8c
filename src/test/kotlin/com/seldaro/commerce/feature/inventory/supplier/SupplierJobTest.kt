/*
 * Tests SupplierNetwork against the test backend. The first test creates a supplier, updates its
 * phone, lists it for business sup-biz and deletes it, after which the list is empty. The second
 * shows how an unknown id fails in each calling style: the Async form gives a failed Result
 * holding ApiError.Server with status 404, and the callback form passes null.
 */
package com.seldaro.commerce.feature.inventory.supplier

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.supplier.network.SupplierNetwork
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.supplier.network.CreateSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.DeleteSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.RetrieveSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.UpdateSupplierRequest
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class SupplierJobTest {
    init { TestStart.ensure() }

    private val network = SupplierNetwork.shared()

    @Test
    fun `suppliers are created, updated, listed and deleted`() = runBlocking {
        val id = network.createAsync(CreateSupplierRequest("Northwind", businessId = "sup-biz")).getOrThrow().payload!!.id!!
        // The update carries only the id and phone, yet the listing still shows the name, so
        // fields left out of the request are kept.
        network.updateAsync(UpdateSupplierRequest(id, phone = "555-0199")).getOrThrow()
        val listed = network.retrieveAsync(RetrieveSupplierRequest("sup-biz")).getOrThrow().payload!!
        assertEquals(listOf("Northwind" to "555-0199"), listed.map { it.name to it.phone })
        network.deleteAsync(DeleteSupplierRequest(id)).getOrThrow()
        // Once the only supplier of sup-biz is gone, an empty list is expected, not a null
        // payload.
        assertEquals(emptyList(), network.retrieveAsync(RetrieveSupplierRequest("sup-biz")).getOrThrow().payload)
    }

    @Test
    fun `an unknown id fails with the server's status, or null in the callback form`() = runBlocking {
        val error = network.deleteAsync(DeleteSupplierRequest("no-such")).exceptionOrNull()
        assertIs<ApiError.Server>(error)
        assertEquals(404, error.status)
        assertNull(awaitCallback { network.delete(DeleteSupplierRequest("no-such"), it) })
    }
}
