/*
 * Inventory notification with type, priority and read state; id may be null, and isRead defaults
 * to false.
 */
package com.seldaro.core.feature.inventory.notification.model

import kotlinx.serialization.Serializable

@Serializable
data class InventoryNotification(
    val id: String? = null,
    val notificationType: String = "",
    val priority: String = "",
    val isRead: Boolean = false,
)
