/*
 * Serializable request bodies for subscribing, unsubscribing, listing and testing webhooks and for
 * reading delivery logs, with the reply envelopes that carry subscriptions or logs. The listing
 * and log requests page with page and limit, starting at page 1.
 */
package com.seldaro.core.feature.webhook.network

import com.seldaro.core.feature.webhook.model.WebhookDeliveryLog
import com.seldaro.core.feature.webhook.model.WebhookSubscription
import kotlinx.serialization.Serializable

/**
 * Events defaults to a one-element list holding "*", so a request that names no events sends that
 * value.
 */
@Serializable
data class SubscribeWebhookRequest(
    val businessId: String = "",
    val url: String = "",
    val events: List<String> = listOf("*"),
    val label: String = "",
)

@Serializable
data class UnsubscribeWebhookRequest(val id: String = "", val businessId: String = "")

@Serializable
data class ListWebhooksRequest(val businessId: String = "", val page: Int = 1, val limit: Int = 20)

/**
 * A test that sets no event sends "test.ping".
 */
@Serializable
data class TestWebhookRequest(val id: String = "", val businessId: String = "", val event: String = "test.ping")

@Serializable
data class RetrieveDeliveryLogsRequest(
    val webhookId: String = "",
    val businessId: String = "",
    val page: Int = 1,
    val limit: Int = 50,
)

@Serializable
data class WebhookSubscriptionPayload(val webhooks: List<WebhookSubscription> = emptyList())

@Serializable
data class WebhookSubscriptionResponse(
    val status: String = "",
    val message: String = "",
    val payload: WebhookSubscriptionPayload? = null,
)

@Serializable
data class WebhookDeliveryLogResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<WebhookDeliveryLog>? = null,
)
