/*
 * Seeds products for two businesses and checks that one business's inventory analytics ignore the
 * other's stock. Handler fetches publish into repository values, which are read with awaitValue.
 * Turnover is read straight from the network call's Result.
 */
package com.seldaro.commerce.feature.analytics

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.analytics.handler.InventoryAnalyticsHandler
import com.seldaro.commerce.feature.analytics.network.InventoryAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.network.InventoryAnalyticsRequest
import com.seldaro.commerce.awaitValue
import com.seldaro.commerce.seedProduct
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class InventoryAnalyticsJobTest {
    init { TestStart.ensure() }

    @Test
    fun `valuation, turnover, category performance and margin come back for the business's stock`() = runBlocking {
        // The expected figures follow from these rows: 540 = 40×6.0 + 5×60.0, and 920 =
        // 80×(10.0−6.0) + 10×(120.0−60.0). Each category's turnover is the last argument over the
        // fourth (80/40 and 10/5), and the overall figure is 90/45.
        seedProduct("ana-biz", "Hammer", "tools", 40, 6.0, 10.0, 80)
        seedProduct("ana-biz", "Watch", "watches", 5, 60.0, 120.0, 10)
        // The Saw is also in the tools category, and tools turnover still comes out at 2.0, which
        // shows other-biz's stock is left out.
        seedProduct("other-biz", "Saw", "tools", 10, 15.0, 25.0, 5)
        val handler = InventoryAnalyticsHandler.shared()

        handler.fetchValuation("ana-biz")
        assertEquals(540.0, handler.repository.valuation.awaitValue { it != null }!!.totalValue)
        handler.fetchCategoryPerformance("ana-biz")
        assertEquals(listOf("tools" to 2.0, "watches" to 2.0), handler.repository.categoryPerformance.awaitValue { it != null }!!.items.map { it.id to it.turnoverRate })
        handler.fetchProfitMargin("ana-biz")
        assertEquals(920.0, handler.repository.profitMargin.awaitValue { it != null }!!.grossProfit)

        val turnover = InventoryAnalyticsNetwork.shared().getTurnoverAsync(InventoryAnalyticsRequest("ana-biz")).getOrThrow()
        assertEquals(90.0 / 45.0, turnover.overallTurnover)
    }
}
