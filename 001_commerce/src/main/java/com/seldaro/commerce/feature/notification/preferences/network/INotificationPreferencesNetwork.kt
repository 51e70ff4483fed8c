/*
 * Declares the callback-based network contract for notification preferences and channels.
 * Preferences are created, updated and fetched by user ID. Channels are created, updated, listed
 * by business ID and deleted. Every operation delivers a nullable response through onResult.
 */
package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.feature.notification.preferences.network.CreateNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.CreateNotificationPreferencesRequest
import com.seldaro.core.feature.notification.preferences.network.DeleteNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.NotificationChannelListResponse
import com.seldaro.core.feature.notification.preferences.network.NotificationChannelResponse
import com.seldaro.core.feature.notification.preferences.network.NotificationPreferencesResponse
import com.seldaro.core.feature.notification.preferences.network.UpdateNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.UpdateNotificationPreferencesRequest

interface INotificationPreferencesNetwork {
    fun createPreferences(
        request: CreateNotificationPreferencesRequest,
        onResult: (NotificationPreferencesResponse?) -> Unit,
    )

    fun updatePreferences(
        request: UpdateNotificationPreferencesRequest,
        onResult: (NotificationPreferencesResponse?) -> Unit,
    )

    fun retrievePreferences(
        userId: String,
        onResult: (NotificationPreferencesResponse?) -> Unit,
    )

    fun createChannel(
        request: CreateNotificationChannelRequest,
        onResult: (NotificationChannelResponse?) -> Unit,
    )

    fun updateChannel(
        request: UpdateNotificationChannelRequest,
        onResult: (NotificationChannelResponse?) -> Unit,
    )

    /**
     * A caller may leave out type and get its empty-string default. Channel lists are keyed by
     * businessId, while retrievePreferences is keyed by userId.
     */
    fun retrieveChannels(
        businessId: String,
        type: String = "",
        onResult: (NotificationChannelListResponse?) -> Unit,
    )

    /**
     * Deletion answers with a single channel response, the same type that createChannel and
     * updateChannel return.
     */
    fun deleteChannel(request: DeleteNotificationChannelRequest, onResult: (NotificationChannelResponse?) -> Unit)
}
