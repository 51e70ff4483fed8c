/*
 * Checks analytics against a backend seeded with orders, using a separate business id per test so
 * the seeded orders stay apart. The commerce handler returns its aggregates straight from suspend
 * calls. The dashboard handler and the view model publish results into observable values instead,
 * so the test reads those values with awaitValue.
 */
package com.seldaro.commerce.feature.analytics

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.analytics.handler.CommerceAnalyticsHandler
import com.seldaro.commerce.feature.analytics.handler.DashboardAnalyticsHandler
import com.seldaro.commerce.feature.analytics.viewModel.AnalyticsViewModel
import com.seldaro.core.feature.analytics.model.SalesAnalytics
import com.seldaro.core.feature.analytics.network.HourBucket
import com.seldaro.commerce.awaitValue
import com.seldaro.commerce.seedOrders
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class AnalyticsJobTest {
    /**
     * Keeps the backend from TestStart.ensure() because seedOrders needs it to write the test
     * orders.
     */
    private val backend = TestStart.ensure()

    @Test
    fun `commerce analytics aggregate the business's orders`() = runBlocking {
        seedOrders(backend, "analytics-test")
        val analytics = CommerceAnalyticsHandler.shared()
        assertEquals(listOf(65.5, 74.5), analytics.revenue("analytics-test", "THIS_WEEK").map { it.revenue })
        assertEquals(listOf(2, 2), analytics.orders("analytics-test", "THIS_WEEK").map { it.count })
        assertEquals(1, analytics.customers("analytics-test", "THIS_WEEK")?.returningCustomers)
        assertEquals(listOf("Green tea" to 10L, "Mug" to 4L), analytics.topSellers("analytics-test", 5).map { it.name to it.quantity })
        assertEquals(HourBucket(9, 3), analytics.popularHours("analytics-test").first())
    }

    @Test
    fun `the dashboard filters by store and the view model by date, an empty business id changes nothing`() = runBlocking {
        seedOrders(backend, "dashboard-test")
        val dashboard = DashboardAnalyticsHandler.shared()
        dashboard.fetchSalesAnalytics("dashboard-test", storeId = "store-2")
        // awaitValue waits until the predicate holds, so the assertion sees the filtered result
        // rather than an earlier emission. Only store-2's one order of 14.5 is counted.
        assertEquals(SalesAnalytics(14.5, 1, 14.5), dashboard.repository.salesAnalytics.awaitValue { it?.orderCount == 1 })
        assertFalse(dashboard.repository.isLoading.awaitValue { !it })

        val screen = AnalyticsViewModel()
        screen.fetchAnalytics("dashboard-test", startDate = 1_765_929_600_000L + 86_400_000L)
        assertEquals(74.5, screen.analytics.awaitValue { it != null }?.totalRevenue)
        // Lets the first fetch finish refreshing, so the checks after the empty-id call are not
        // reading the first fetch's state.
        screen.isRefreshing.awaitValue { !it }
        // An empty business id leaves isRefreshing false and errorMessage null, and the next two
        // lines check this without waiting.
        screen.fetchAnalytics("")
        assertFalse(screen.isRefreshing.value)
        assertNull(screen.errorMessage.value)
    }
}
