package com.seldaro.core.feature.notification.preferences.model

import kotlinx.serialization.Serializable

/** A user's notification preferences: the channel types they receive and their quiet hours. */
@Serializable
data class NotificationPreferences(
    val id: String? = null,
    val userId: String = "",
    val channels: List<String> = emptyList(),
    val quietHoursStart: String = "",
    val quietHoursEnd: String = "",
)

/** A business's notification channel of one type (EMAIL, SMS, PUSH, WHATSAPP, IN_APP). */
@Serializable
data class NotificationChannel(
    val id: String? = null,
    val businessId: String = "",
    val type: String = "",
    val name: String = "",
    val isEnabled: Boolean = true,
)
