/*
 * Keeps the template list in one in-memory state flow that starts empty. emitTemplates replaces
 * the list and clear resets it without suspending.
 */
package com.seldaro.commerce.feature.notification.template.repository

import com.seldaro.core.feature.notification.template.model.NotificationTemplate

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class NotificationTemplateRepository : INotificationTemplateRepository {
    private val _templates = MutableStateFlow<List<NotificationTemplate>>(emptyList())
    override val templates: StateFlow<List<NotificationTemplate>>
        get() = _templates

    /**
     * Emitting a list equal to the current one does not notify collectors, because StateFlow
     * compares values.
     */
    override suspend fun emitTemplates(value: List<NotificationTemplate>) {
        _templates.emit(value)
    }

    fun clear() {
        _templates.value = emptyList()
    }
}
