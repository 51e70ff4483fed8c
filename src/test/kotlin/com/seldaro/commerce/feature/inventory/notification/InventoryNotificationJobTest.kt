/*
 * Feeds notifications to the handler and polls its alerts and criticalAlerts flows as the
 * notifications are read and dismissed. The repository's allNotifications shows that reading keeps
 * a record while dismissing removes it. Categorisation is checked separately against a fixed set
 * of types.
 */
package com.seldaro.commerce.feature.inventory.notification

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.notification.handler.InventoryNotificationHandler
import com.seldaro.commerce.eventually
import com.seldaro.core.feature.inventory.notification.model.InventoryNotification
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class InventoryNotificationJobTest {
    init { TestStart.ensure() }

    private val handler = InventoryNotificationHandler.shared()

    @Test
    fun `notifications are processed, read and dismissed, keeping unread and critical lists in step`() = runBlocking {
        // Clearing first makes the alert counts below start from zero.
        handler.repository.clear()
        handler.processNotification(InventoryNotification("t-1", "LOW_STOCK", "CRITICAL"))
        // processNotification returns before alerts updates, so each step polls.
        assertTrue(eventually { handler.alerts.value.size == 1 })
        handler.processNotification(InventoryNotification("t-2", "BATCH_EXPIRING", "HIGH"))
        assertTrue(eventually { handler.alerts.value.size == 2 && handler.criticalAlerts.value.isNotEmpty() })
        // Alerts keep the order in which the notifications were processed.
        assertEquals(listOf("t-1", "t-2"), handler.alerts.value.map { it.id })
        // Only the CRITICAL notification reaches criticalAlerts; HIGH does not.
        assertEquals(listOf("t-1"), handler.criticalAlerts.value.map { it.id })
        // getAlertsByType reads the current alerts directly and needs no wait.
        assertEquals(listOf("t-2"), handler.getAlertsByType("BATCH_EXPIRING").map { it.id })

        // Marking t-1 as read removes it from both alert lists.
        handler.markAsRead("t-1")
        assertTrue(eventually { handler.alerts.value.size == 1 && handler.criticalAlerts.value.isEmpty() })
        assertEquals(listOf("t-2"), handler.alerts.value.map { it.id })
        assertTrue(handler.criticalAlerts.value.isEmpty())
        // The read notification stays in the repository, now flagged isRead.
        assertTrue(handler.repository.allNotifications.value.first { it.id == "t-1" }.isRead)

        // Dismissing removes t-2 from the repository entirely, unlike markAsRead.
        handler.dismissAlert("t-2")
        assertTrue(eventually { handler.alerts.value.isEmpty() })
        assertEquals(listOf("t-1"), handler.repository.allNotifications.value.map { it.id })
        assertTrue(handler.alerts.value.isEmpty())
    }

    @Test
    fun `only the fixed stock types are categorised as important, case-sensitively`() {
        // AUDIT_VARIANCE is one of the types treated as important.
        assertTrue(handler.categorise("AUDIT_VARIANCE"))
        // A lower-case spelling of a stock type is not recognised.
        assertFalse(handler.categorise("low_stock"))
        // A type outside the fixed set is not important.
        assertFalse(handler.categorise("PRICE_CHANGED"))
    }
}
