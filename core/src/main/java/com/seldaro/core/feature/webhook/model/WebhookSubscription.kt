/*
 * Serializable webhook records: a business's subscription of a URL to named events, and a log row
 * for one event sent to a webhook.
 */
package com.seldaro.core.feature.webhook.model

import kotlinx.serialization.Serializable

@Serializable
data class WebhookSubscription(
    val id: String? = null,
    val businessId: String = "",
    val url: String = "",
    val events: List<String> = emptyList(),
    val label: String = "",
)

@Serializable
data class WebhookDeliveryLog(
    val id: String? = null,
    val webhookId: String = "",
    val businessId: String = "",
    val event: String = "",
)
