/*
 * Exposes webhook operations for a business: each callback method packs its arguments into a
 * request object and hands it, with the caller's onResult, to the injected IWebhookNetwork. Each
 * Async method instead looks up WebhookNetwork.shared() on every call and returns its Result. The
 * webhooks and deliveryLogState properties read the repository's flows. Only refreshWebhooks
 * writes to the repository, by fetching a list and emitting it, so the other calls leave the
 * observed state unchanged.
 */
package com.seldaro.commerce.feature.webhook.handler

import com.seldaro.commerce.feature.webhook.network.IWebhookNetwork
import com.seldaro.commerce.feature.webhook.network.WebhookNetwork
import com.seldaro.commerce.feature.webhook.repository.IWebhookRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.webhook.model.WebhookDeliveryLog
import com.seldaro.core.feature.webhook.model.WebhookSubscription
import com.seldaro.core.feature.webhook.network.ListWebhooksRequest
import com.seldaro.core.feature.webhook.network.RetrieveDeliveryLogsRequest
import com.seldaro.core.feature.webhook.network.SubscribeWebhookRequest
import com.seldaro.core.feature.webhook.network.TestWebhookRequest
import com.seldaro.core.feature.webhook.network.UnsubscribeWebhookRequest
import com.seldaro.core.feature.webhook.network.WebhookDeliveryLogResponse
import com.seldaro.core.feature.webhook.network.WebhookSubscriptionResponse
import kotlinx.coroutines.flow.StateFlow

class WebhookHandler {

    companion object {
        /**
         * Returns whatever SeldaroKoin resolves for WebhookHandler, so any sharing between callers
         * depends on how it is registered there.
         */
        fun shared(): WebhookHandler {
            return SeldaroKoin.get()
        }
    }

    /**
     * Both fields are resolved when the handler is constructed, so IWebhookNetwork and
     * IWebhookRepository must already be registered in SeldaroKoin before shared() or any
     * construction runs.
     */
    private val network: IWebhookNetwork = SeldaroKoin.get()
    private val repository: IWebhookRepository = SeldaroKoin.get()

    // ─── Observe Reactive State ─────────────────────────────────────────────────

    val webhooks: StateFlow<List<WebhookSubscription>>
        get() = repository.webhooks

    /**
     * Neither deliveryLogs nor deliveryLogsAsync writes to this flow, so it changes only through
     * other users of the repository.
     */
    val deliveryLogState: StateFlow<List<WebhookDeliveryLog>>
        get() = repository.deliveryLogs

    // ─── Subscribe ──────────────────────────────────────────────────────────────

    suspend fun subscribe(
        businessId: String,
        url: String,
        events: List<String> = listOf("*"),
        label: String = "",
        onResult: (WebhookSubscriptionResponse?) -> Unit
    ) {
        val request = SubscribeWebhookRequest(businessId = businessId, url = url, events = events, label = label)
        // The response goes to onResult unchanged. The webhooks flow does not reflect the new
        // subscription until refreshWebhooks runs.
        network.subscribe(request, onResult)
    }

    // ─── Unsubscribe ────────────────────────────────────────────────────────────

    suspend fun unsubscribe(
        id: String,
        businessId: String,
        onResult: (WebhookSubscriptionResponse?) -> Unit
    ) {
        val request = UnsubscribeWebhookRequest(id = id, businessId = businessId)
        network.unsubscribe(request, onResult)
    }

    // ─── List ───────────────────────────────────────────────────────────────────

    suspend fun list(
        businessId: String,
        page: Int = 1,
        limit: Int = 50,
        onResult: (WebhookSubscriptionResponse?) -> Unit
    ) {
        // The defaults request page 1 with up to 50 entries. Both values are passed through
        // without checks.
        val request = ListWebhooksRequest(businessId = businessId, page = page, limit = limit)
        network.list(request, onResult)
    }

    suspend fun refreshWebhooks(businessId: String) {
        // Page and limit are left out, so whatever defaults ListWebhooksRequest declares apply
        // here, not the 1 and 50 that list uses.
        val request = ListWebhooksRequest(businessId = businessId)
        var webhooks: List<WebhookSubscription>? = null
        // The callback only stores the list. Emitting waits until network.list returns, so a
        // callback that has not run by then leaves webhooks null.
        network.list(request) { response ->
            webhooks = response?.payload?.webhooks
        }
        // A null response, payload or list skips the emit, so the repository keeps its previous
        // list rather than being cleared.
        webhooks?.let { repository.emitWebhooks(it) }
    }

    // ─── Test ───────────────────────────────────────────────────────────────────

    suspend fun test(
        id: String,
        businessId: String,
        event: String = "test.ping",
        onResult: (WebhookSubscriptionResponse?) -> Unit
    ) {
        val request = TestWebhookRequest(id = id, businessId = businessId, event = event)
        network.test(request, onResult)
    }

    // ─── Delivery Logs ──────────────────────────────────────────────────────────

    suspend fun deliveryLogs(
        businessId: String,
        webhookId: String = "",
        page: Int = 1,
        limit: Int = 50,
        onResult: (WebhookDeliveryLogResponse?) -> Unit
    ) {
        // An empty webhookId is forwarded as-is, and this method adds no filtering of its own.
        val request = RetrieveDeliveryLogsRequest(
            webhookId = webhookId, businessId = businessId, page = page, limit = limit
        )
        network.deliveryLogs(request, onResult)
    }

    // ─── Async / Await ──────────────────────────────────────────────────────────

    suspend fun subscribeAsync(
        businessId: String,
        url: String,
        events: List<String> = listOf("*"),
        label: String = ""
    ): Result<WebhookSubscriptionResponse?> {
        // This resolves WebhookNetwork.shared() on each call rather than using the injected
        // network field, so every Async method can reach a different instance than the callback
        // methods do.
        val network = WebhookNetwork.shared()
        val request = SubscribeWebhookRequest(businessId = businessId, url = url, events = events, label = label)
        // The Result comes back unchanged, and as with subscribe, the repository is not updated.
        return network.subscribeAsync(request)
    }

    suspend fun unsubscribeAsync(id: String, businessId: String): Result<WebhookSubscriptionResponse?> {
        val network = WebhookNetwork.shared()
        val request = UnsubscribeWebhookRequest(id = id, businessId = businessId)
        return network.unsubscribeAsync(request)
    }

    suspend fun listAsync(
        businessId: String,
        page: Int = 1,
        limit: Int = 50
    ): Result<WebhookSubscriptionResponse?> {
        val network = WebhookNetwork.shared()
        val request = ListWebhooksRequest(businessId = businessId, page = page, limit = limit)
        return network.listAsync(request)
    }

    suspend fun testAsync(id: String, businessId: String, event: String = "test.ping"): Result<WebhookSubscriptionResponse?> {
        val network = WebhookNetwork.shared()
        val request = TestWebhookRequest(id = id, businessId = businessId, event = event)
        return network.testAsync(request)
    }

    suspend fun deliveryLogsAsync(
        businessId: String,
        webhookId: String = "",
        page: Int = 1,
        limit: Int = 50
    ): Result<WebhookDeliveryLogResponse?> {
        val network = WebhookNetwork.shared()
        val request = RetrieveDeliveryLogsRequest(webhookId = webhookId, businessId = businessId, page = page, limit = limit)
        return network.deliveryLogsAsync(request)
    }
}
