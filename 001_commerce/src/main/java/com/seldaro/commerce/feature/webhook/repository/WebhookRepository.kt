/*
 * Holds webhook subscriptions and delivery logs in two MutableStateFlows that start empty and are
 * shown to callers only as read-only StateFlows. Each emit method replaces the whole list.
 * Collectors are not notified again when an equal list is emitted.
 */
package com.seldaro.commerce.feature.webhook.repository

import com.seldaro.core.feature.webhook.model.WebhookDeliveryLog
import com.seldaro.core.feature.webhook.model.WebhookSubscription
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class WebhookRepository : IWebhookRepository {

    private val _webhooks = MutableStateFlow<List<WebhookSubscription>>(emptyList())
    override val webhooks: StateFlow<List<WebhookSubscription>>
        get() = _webhooks

    override suspend fun emitWebhooks(value: List<WebhookSubscription>) {
        _webhooks.emit(value)
    }

    private val _deliveryLogs = MutableStateFlow<List<WebhookDeliveryLog>>(emptyList())
    override val deliveryLogs: StateFlow<List<WebhookDeliveryLog>>
        get() = _deliveryLogs

    override suspend fun emitDeliveryLogs(value: List<WebhookDeliveryLog>) {
        _deliveryLogs.emit(value)
    }

    /**
     * Resets both lists by direct assignment, so it needs no coroutine. It is not part of the
     * interface, so callers need the concrete type to reach it.
     */
    fun clear() {
        _webhooks.value = emptyList()
        _deliveryLogs.value = emptyList()
    }
}
