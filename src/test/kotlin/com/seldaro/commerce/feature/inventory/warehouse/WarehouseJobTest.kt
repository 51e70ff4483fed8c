/*
 * Tests WarehouseNetwork against the test backend. One test creates East and West for business-w,
 * renames East, deletes it, and expects only West to be listed. The other checks that deleting an
 * unknown warehouse gives a failed Result with ApiError.Server status 404 and, in the callback
 * form, null.
 */
package com.seldaro.commerce.feature.inventory.warehouse

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.warehouse.network.WarehouseNetwork
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.warehouse.network.CreateWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.DeleteWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.RetrieveWarehousesRequest
import com.seldaro.core.feature.inventory.warehouse.network.UpdateWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.DeleteWarehouseResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class WarehouseJobTest {
    init { TestStart.ensure() }

    private val network = WarehouseNetwork.shared()

    @Test
    fun `warehouses are created, updated, listed and deleted through the backend`() = runBlocking {
        val east = network.createAsync(CreateWarehouseRequest("East", "business-w")).getOrThrow().payload!!
        network.createAsync(CreateWarehouseRequest("West", "business-w")).getOrThrow()
        // The renamed warehouse is deleted next, so the listing proves the deletion rather than
        // the new name.
        network.updateAsync(UpdateWarehouseRequest(east.id!!, "East Hub", "business-w")).getOrThrow()
        network.deleteAsync(DeleteWarehouseRequest(east.id!!, "business-w")).getOrThrow()
        val listed = network.listAsync(RetrieveWarehousesRequest("business-w")).getOrThrow().payload!!
        // Expecting exactly one name means business-w must hold no other warehouses when this
        // runs.
        assertEquals(listOf("West"), listed.map { it.name })
    }

    @Test
    fun `deleting an unknown warehouse fails with the server's status, or null through the callback`() = runBlocking {
        val error = network.deleteAsync(DeleteWarehouseRequest("no-such-warehouse")).exceptionOrNull()
        assertTrue(error is ApiError.Server && error.status == 404)
        // Starting non-null ensures the null assertion passes only if delete called back with null
        // before returning.
        var viaCallback: DeleteWarehouseResponse? = DeleteWarehouseResponse()
        network.delete(DeleteWarehouseRequest("no-such-warehouse")) { viaCallback = it }
        assertNull(viaCallback)
    }
}
