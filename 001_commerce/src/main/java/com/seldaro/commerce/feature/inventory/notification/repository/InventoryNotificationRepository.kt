/*
 * Holds inventory notification state as four separate observable flows: all notifications, unread
 * alerts, critical alerts and one selected item. Code in the same module pushes values through the
 * internal emit functions, and other code only reads the read-only views or calls clear. Nothing
 * here derives one list from another, so callers must keep them consistent.
 */
package com.seldaro.commerce.feature.inventory.notification.repository

import com.seldaro.core.feature.inventory.notification.model.InventoryNotification
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class InventoryNotificationRepository{

    private val _allNotificationsState = MutableStateFlow<List<InventoryNotification>>(mutableListOf())
    val allNotifications: StateFlow<List<InventoryNotification>> get() = _allNotificationsState

    private val _unreadAlertsState = MutableStateFlow<List<InventoryNotification>>(mutableListOf())
    val unreadAlerts: StateFlow<List<InventoryNotification>> get() = _unreadAlertsState

    private val _criticalAlertsState = MutableStateFlow<List<InventoryNotification>>(mutableListOf())
    val criticalAlerts: StateFlow<List<InventoryNotification>> get() = _criticalAlertsState

    private val _selectedNotificationState = MutableStateFlow<InventoryNotification?>(null)
    val selectedNotification: StateFlow<InventoryNotification?> get() = _selectedNotificationState

    /**
     * MutableStateFlow.emit does not really suspend, and a list equal to the current one is
     * conflated, so collectors see no new value.
     */
    internal suspend fun emitAllNotifications(value: List<InventoryNotification>) {
        _allNotificationsState.emit(value)
    }

    internal suspend fun emitUnreadAlerts(value: List<InventoryNotification>) {
        _unreadAlertsState.emit(value)
    }

    internal suspend fun emitCriticalAlerts(value: List<InventoryNotification>) {
        _criticalAlertsState.emit(value)
    }

    internal suspend fun emitSelectedNotification(value: InventoryNotification?) {
        _selectedNotificationState.emit(value)
    }

    /**
     * Sets value directly, so it can run outside a coroutine. A null selection means nothing is
     * selected.
     */
    fun clear() {
        _allNotificationsState.value = mutableListOf()
        _unreadAlertsState.value = mutableListOf()
        _criticalAlertsState.value = mutableListOf()
        _selectedNotificationState.value = null
    }

}
