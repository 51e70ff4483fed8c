package com.seldaro.commerce.feature.inventory.notification.handler

import com.seldaro.commerce.feature.inventory.notification.repository.InventoryNotificationRepository
import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.inventory.notification.model.InventoryNotification
import com.seldaro.core.handler.SeldaroScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import org.koin.mp.KoinPlatform

class InventoryNotificationHandler {
    companion object {
        fun shared(): InventoryNotificationHandler = KoinPlatform.getKoin().get()
    }

    val repository: InventoryNotificationRepository = KoinPlatform.getKoin().get()

    private val scope: CoroutineScope = SeldaroScope.create()

    val alerts: StateFlow<List<InventoryNotification>>
        get() = repository.unreadAlerts

    fun getAlertsByType(notificationType: String): List<InventoryNotification> {
        return repository.allNotifications.value.filter { it.notificationType == notificationType }
    }

    val criticalAlerts: StateFlow<List<InventoryNotification>>
        get() = repository.criticalAlerts

    /**
     * Appends without checking ids, so a notification sent twice is kept twice. The unread and
     * critical lists are then rebuilt from the same full list so all three stay consistent.
     */
    fun processNotification(notification: InventoryNotification) {
        scope.launch {
            val current = repository.allNotifications.value.toMutableList()
            current.add(notification)
            repository.emitAllNotifications(current)
            refreshUnreadAlerts(current)
            refreshCriticalAlerts(current)
        }
    }

    /**
     * Exact, case-sensitive match against the fixed set. This is separate from the "CRITICAL"
     * priority.
     */
    fun categorise(notificationType: String): Boolean {
        val important = setOf(
            "LOW_STOCK",
            "OUT_OF_STOCK",
            "RESTOCK_NEEDED",
            "BATCH_EXPIRING",
            "AUDIT_VARIANCE",
            "PO_RECEIVED"
        )
        return important.contains(notificationType)
    }

    /**
     * Every entry with this id is marked read. An unknown id leaves the list as it was but still
     * re-emits all three lists.
     */
    fun markAsRead(id: String) {
        scope.launch {
            val updated = repository.allNotifications.value.map { item ->
                if (item.id == id) item.copy(isRead = true).preserveBase(item) else item
            }
            repository.emitAllNotifications(updated)
            refreshUnreadAlerts(updated)
            refreshCriticalAlerts(updated)
        }
    }

    /**
     * Removes every entry sharing this id. An unknown id changes nothing.
     */
    fun dismissAlert(id: String) {
        scope.launch {
            val updated = repository.allNotifications.value.filter { it.id != id }
            repository.emitAllNotifications(updated)
            refreshUnreadAlerts(updated)
            refreshCriticalAlerts(updated)
        }
    }

    private suspend fun refreshUnreadAlerts(all: List<InventoryNotification>) {
        repository.emitUnreadAlerts(all.filter { !it.isRead })
    }

    /**
     * Critical alerts are always a subset of unread alerts.
     */
    private suspend fun refreshCriticalAlerts(all: List<InventoryNotification>) {
        repository.emitCriticalAlerts(all.filter { !it.isRead && it.priority == "CRITICAL" })
    }
}
