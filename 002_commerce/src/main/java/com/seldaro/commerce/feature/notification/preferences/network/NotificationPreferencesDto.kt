/*
 * Wraps the backend's preferences reply and unwraps it to the core model.
 */
package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.feature.notification.preferences.model.NotificationPreferences
import kotlinx.serialization.Serializable

/** The preferences reply as the backend sends it. */
@Serializable
data class NotificationPreferencesDto(
    val status: String = "",
    val message: String = "",
    val payload: NotificationPreferences? = null,
) {
    /**
     * Ignores status and message, so a reply without a payload gives null whatever its status.
     */
    fun toNotificationPreferences(): NotificationPreferences? = payload
}
