/*
 * Seeds a stock-health record straight into the test backend, then reads the report through both
 * the Result-style and the callback-style retrieve calls of the network and expects the same
 * records from each.
 */
package com.seldaro.commerce.feature.inventory.health

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.health.network.StockHealthNetwork
import com.seldaro.core.feature.inventory.health.network.RetrieveStockHealthRequest
import com.seldaro.core.feature.inventory.health.network.RetrieveStockHealthResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StockHealthJobTest {
    /**
     * ensure() returns the backend handle, which is kept here so the test can write records
     * directly.
     */
    private val backend = TestStart.ensure()

    @Test
    fun `the stock health report hands back the records the backend holds`() = runBlocking {
        // The record is written under the inventory/health collection, bypassing the network class
        // that is under test.
        backend.create("inventory/health", buildJsonObject { put("businessId", "business-1"); put("productId", "hp-1"); put("status", "LOW") })
        val report = StockHealthNetwork.shared().retrieveAsync(RetrieveStockHealthRequest("business-1")).getOrThrow()
        // The matching record is found by product id, so other records for the business do not
        // affect the check.
        assertEquals("LOW", report.payload!!.first { it.productId == "hp-1" }.status)
        var viaCallback: RetrieveStockHealthResponse? = null
        // The callback form is given a store id as well, and the test expects the same payload as
        // without it.
        StockHealthNetwork.shared().retrieve(RetrieveStockHealthRequest("business-1", "store-1")) { viaCallback = it }
        // viaCallback!! relies on the callback having run before retrieve returned.
        assertEquals(report.payload, viaCallback!!.payload)
    }
}
