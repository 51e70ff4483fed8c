/*
 * Seeds restock records for two businesses straight into the test backend, then retrieves alerts
 * for business-1 through RestockAlertNetwork and expects only that business's product.
 */
package com.seldaro.commerce.feature.inventory.restock

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.restock.network.RestockAlertNetwork
import com.seldaro.core.feature.inventory.restock.network.RetrieveRestockAlertRequest
import com.seldaro.core.feature.inventory.restock.network.RetrieveRestockAlertResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RestockAlertJobTest {
    /**
     * Keeps the backend handle TestStart.ensure returns, so records can be created without going
     * through the network layer.
     */
    private val backend = TestStart.ensure()

    @Test
    fun `restock alerts of a business are retrieved from the backend`() = runBlocking {
        backend.create("inventory/restock", buildJsonObject { put("businessId", "business-1"); put("productId", "rp-1") })
        backend.create("inventory/restock", buildJsonObject { put("businessId", "business-2"); put("productId", "rp-2") })
        var response: RetrieveRestockAlertResponse? = null
        // response is read right after this call, so the test relies on retrieve invoking its
        // callback before it returns.
        RestockAlertNetwork.shared().retrieve(RetrieveRestockAlertRequest("business-1")) { response = it }
        assertEquals(listOf("rp-1"), response!!.payload!!.map { it.productId })
    }
}
