/*
 * Exposes webhook subscriptions and delivery logs as read-only StateFlows, with a suspend emit
 * method that replaces each whole list.
 */
package com.seldaro.commerce.feature.webhook.repository

import com.seldaro.core.feature.webhook.model.WebhookDeliveryLog
import com.seldaro.core.feature.webhook.model.WebhookSubscription
import kotlinx.coroutines.flow.StateFlow

interface IWebhookRepository {
    val webhooks: StateFlow<List<WebhookSubscription>>
    val deliveryLogs: StateFlow<List<WebhookDeliveryLog>>
    suspend fun emitWebhooks(value: List<WebhookSubscription>)
    suspend fun emitDeliveryLogs(value: List<WebhookDeliveryLog>)
}
