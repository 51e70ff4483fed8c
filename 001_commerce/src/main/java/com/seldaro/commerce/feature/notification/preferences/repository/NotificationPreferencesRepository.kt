/*
 * Keeps notification preferences and the channel list in two independent in-memory state flows and
 * exposes read-only views of them. Each emit method replaces one value, and clear restores both to
 * their starting values.
 */
package com.seldaro.commerce.feature.notification.preferences.repository

import com.seldaro.core.feature.notification.preferences.model.NotificationChannel
import com.seldaro.core.feature.notification.preferences.model.NotificationPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class NotificationPreferencesRepository : INotificationPreferencesRepository {

    // Current notification preferences
    private val _preferencesState = MutableStateFlow(NotificationPreferences())
    /**
     * Callers get a read-only StateFlow, so they cannot write through it and must use
     * emitPreferences.
     */
    override val preferences: StateFlow<NotificationPreferences>
        get() = _preferencesState

    override suspend fun emitPreferences(value: NotificationPreferences) {
        // StateFlow emit never suspends, and it does not notify collectors when the new value
        // equals the current one.
        _preferencesState.emit(value)
    }

    // All notification channels
    private val _allChannels = MutableStateFlow<List<NotificationChannel>>(mutableListOf())
    override val allChannels: StateFlow<List<NotificationChannel>>
        get() = _allChannels
    override suspend fun emitAllChannels(value: List<NotificationChannel>) {
        _allChannels.emit(value)
    }

    /**
     * Assigns value directly so it needs no coroutine, and it restores the same defaults the
     * fields start with.
     */
    fun clear() {
        _preferencesState.value = NotificationPreferences()
        _allChannels.value = mutableListOf()
    }

}
