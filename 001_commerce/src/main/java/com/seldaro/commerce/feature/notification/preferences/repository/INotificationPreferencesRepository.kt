/*
 * Defines a store that exposes the current notification preferences and the list of channels as
 * state flows, each replaced wholesale through its own suspend emit method.
 */
package com.seldaro.commerce.feature.notification.preferences.repository

import com.seldaro.core.feature.notification.preferences.model.NotificationChannel
import com.seldaro.core.feature.notification.preferences.model.NotificationPreferences

import kotlinx.coroutines.flow.StateFlow

interface INotificationPreferencesRepository {
    val preferences: StateFlow<NotificationPreferences>
    val allChannels: StateFlow<List<NotificationChannel>>

    suspend fun emitPreferences(value: NotificationPreferences)
    suspend fun emitAllChannels(value: List<NotificationChannel>)
}
