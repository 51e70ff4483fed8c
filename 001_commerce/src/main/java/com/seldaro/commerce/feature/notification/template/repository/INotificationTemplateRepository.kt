/*
 * Defines a store that exposes the notification template list as a state flow, replaced through a
 * suspend emit method.
 */
package com.seldaro.commerce.feature.notification.template.repository

import com.seldaro.core.feature.notification.template.model.NotificationTemplate

import kotlinx.coroutines.flow.StateFlow

interface INotificationTemplateRepository {
    val templates: StateFlow<List<NotificationTemplate>>
    suspend fun emitTemplates(value: List<NotificationTemplate>)
}
