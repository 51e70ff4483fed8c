/*
 * Seeds one velocity record for business-1 and fetches the report through
 * InventoryVelocityNetwork. The report is then stored in the repository held by
 * InventoryVelocityHandler. eventually waits for allData to show the record, because the stored
 * data may appear only after setAllData returns.
 */
package com.seldaro.commerce.feature.inventory.velocity

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.velocity.handler.InventoryVelocityHandler
import com.seldaro.commerce.feature.inventory.velocity.network.InventoryVelocityNetwork
import com.seldaro.commerce.eventually
import com.seldaro.core.feature.inventory.velocity.network.RetrieveInventoryVelocityRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class InventoryVelocityJobTest {
    private val backend = TestStart.ensure()

    @Test
    fun `the velocity report is fetched and kept in the repository`() = runBlocking {
        backend.create("inventory/velocity", buildJsonObject { put("businessId", "business-1"); put("productId", "vp-1"); put("unitsPerDay", 4.0) })
        val report = InventoryVelocityNetwork.shared().retrieveAsync(RetrieveInventoryVelocityRequest("business-1")).getOrThrow()
        val repository = InventoryVelocityHandler.shared().getRepository()
        repository.setAllData(report.payload)
        assertTrue(eventually { repository.allData.value.any { it.productId == "vp-1" } })
        // The 4.0 units per day written to the backend come back unchanged through the network and
        // the repository.
        assertEquals(4.0, repository.allData.value.first { it.productId == "vp-1" }.unitsPerDay)
    }
}
