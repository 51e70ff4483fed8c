/*
 * Bodies for a user's notification preferences and a business's notification channels. Preferences
 * are created, updated and retrieved by user. Channels are created, updated, deleted and listed by
 * business. Each update carries its id plus nullable fields, and the responses wrap a single item
 * or a list.
 */
package com.seldaro.core.feature.notification.preferences.network

import com.seldaro.core.feature.notification.preferences.model.NotificationChannel
import com.seldaro.core.feature.notification.preferences.model.NotificationPreferences
import kotlinx.serialization.Serializable

/**
 * channels holds channel type strings, and the quiet hours are plain strings; nothing here checks
 * their format or that start comes before end.
 */
@Serializable
data class CreateNotificationPreferencesRequest(
    val userId: String = "",
    val channels: List<String> = emptyList(),
    val quietHoursStart: String = "",
    val quietHoursEnd: String = "",
)

/** The fields left null are not sent, so the preferences keep them. */
@Serializable
data class UpdateNotificationPreferencesRequest(
    val id: String = "",
    val userId: String = "",
    val channels: List<String>? = null,
    val quietHoursStart: String? = null,
    val quietHoursEnd: String? = null,
)

/**
 * Keyed only by userId, and the matching response carries a single NotificationPreferences.
 */
@Serializable
data class RetrieveNotificationPreferencesRequest(val userId: String = "")

@Serializable
data class NotificationPreferencesResponse(
    val status: String = "",
    val message: String = "",
    val payload: NotificationPreferences? = null,
)

/**
 * type is a free string; nothing here checks it against the types listed on NotificationChannel.
 */
@Serializable
data class CreateNotificationChannelRequest(
    val businessId: String = "",
    val type: String = "",
    val name: String = "",
    val isEnabled: Boolean = true,
)

/** The fields left null are not sent, so the channel keeps them. */
@Serializable
data class UpdateNotificationChannelRequest(
    val id: String = "",
    val businessId: String = "",
    val name: String? = null,
    val isEnabled: Boolean? = null,
)

/**
 * Needs both the channel id and its businessId.
 */
@Serializable
data class DeleteNotificationChannelRequest(val id: String = "", val businessId: String = "")

/**
 * Lists a business's channels filtered by type.
 */
@Serializable
data class RetrieveNotificationChannelsRequest(val businessId: String = "", val type: String = "")

@Serializable
data class NotificationChannelResponse(
    val status: String = "",
    val message: String = "",
    val payload: NotificationChannel? = null,
)

/**
 * The list payload is nullable.
 */
@Serializable
data class NotificationChannelListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<NotificationChannel>? = null,
)
