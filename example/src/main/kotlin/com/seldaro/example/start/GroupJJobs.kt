package com.seldaro.example.start

import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.commerce.feature.alert.viewModel.AlertViewModel
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.commerce.feature.notification.config.network.NotificationConfigNetwork
import com.seldaro.commerce.feature.notification.handler.NotificationConnectionHandler
import com.seldaro.commerce.feature.notification.network.NotificationNetwork
import com.seldaro.commerce.feature.notification.viewModel.NotificationViewModel
import com.seldaro.core.app.AppConfig
import com.seldaro.core.app.AppType
import com.seldaro.core.feature.notification.network.SendBulkNotificationRequest
import com.seldaro.core.feature.notification.network.SendNotificationRequest
import com.seldaro.core.feature.notification.config.network.CreateNotificationConfigRequest
import com.seldaro.core.feature.notification.config.network.DeleteNotificationConfigRequest
import com.seldaro.core.feature.notification.config.network.UpdateNotificationConfigRequest
import com.seldaro.commerce.feature.notification.preferences.handler.NotificationPreferencesHandler
import com.seldaro.commerce.feature.notification.preferences.network.NotificationPreferencesNetwork
import com.seldaro.core.feature.notification.preferences.network.CreateNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.CreateNotificationPreferencesRequest
import com.seldaro.core.feature.notification.preferences.network.DeleteNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.UpdateNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.UpdateNotificationPreferencesRequest
import com.seldaro.example.awaitCallback
import com.seldaro.commerce.feature.notification.template.handler.NotificationTemplateHandler
import com.seldaro.commerce.feature.webhook.handler.WebhookHandler
import com.seldaro.core.feature.notification.template.network.UpdateNotificationTemplateRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/** Waits until [flow] holds a value that [predicate] accepts, and hands it back. */
suspend fun <T> StateFlow<T>.awaitValue(predicate: (T) -> Boolean): T =
    withTimeout(10_000) { first(predicate) }

/** Runs a suspending call that reports through a callback, and hands back what it reported. */
suspend fun <T> callResult(block: suspend ((T) -> Unit) -> Unit): T? {
    var result: T? = null
    block { result = it }
    return result
}

/** Group J's jobs (notifications), run from the start against the backend stand-in. */
suspend fun runGroupJJobs() {
    runAlertJob()
    runWebhookJob()
    runTemplateJob()
    runPreferencesJob()
    runConfigJob()
    runNotificationJob()
}

suspend fun runAlertJob() {
    val alerts = AlertViewModel()
    val handler = AlertHandler.shared()
    delay(100) // the view model's trigger collector starts
    handler.showAlert("Stock low", "Only 2 left of Acme drill")
    alerts.isAlertVisible.awaitValue { it }
    println("alert: visible=${alerts.isAlertVisible.value} title=${alerts.title.value} message=${alerts.message.value}")
    alerts.dismissAlert()
    println("alert dismissed: visible=${alerts.isAlertVisible.awaitValue { !it }}")

    var answer = "none"
    handler.showConfirmationAlert("Delete brand?", "Acme will be removed", { answer = "no" }, { answer = "yes" })
    alerts.isAlertVisible.awaitValue { it } // the trigger follows both callbacks
    alerts.onPositiveClick.value()
    println("confirmation: confirmation=${alerts.isConfirmation.value} title=${alerts.title.value} answer=$answer")
    alerts.dismissAlert()
    alerts.isAlertVisible.awaitValue { !it }

    handler.showSuccessAlert("Saved", "Brand created")
    alerts.isAlertVisible.awaitValue { it }
    println("success alert: success=${alerts.isSuccess.value} message=${alerts.message.value}")

    alerts.repository.emitToastTimer(2)
    alerts.showToast()
    println("toast: visible=${alerts.isToastVisible.awaitValue { it }}")
    println("toast after countdown: visible=${alerts.isToastVisible.awaitValue { !it }} timer=${alerts.toastTimer.value}")

    alerts.repository.emitAlertTimer(2)
    alerts.startAlertCountDown()
    alerts.alertTimer.awaitValue { it == 1 }
    println("alert countdown: timer at 1 visible=${alerts.isAlertVisible.value}")
    println("alert countdown done: timer=${alerts.alertTimer.awaitValue { it == 0 }} visible=${alerts.isAlertVisible.awaitValue { !it }}")
}

suspend fun runWebhookJob() {
    val webhooks = WebhookHandler.shared()
    val businessId = BusinessHandler.shared().business.value.id
    val made = callResult { webhooks.subscribe(businessId, "https://hooks.example.test/orders", listOf("order.created"), "Orders", it) }
    println("webhook subscribe: ${made?.status}")
    webhooks.subscribeAsync(businessId, "https://hooks.example.test/stock", label = "Stock")
    val listed = callResult { webhooks.list(businessId, onResult = it) }?.payload?.webhooks.orEmpty()
    println("webhook list: ${listed.map { "${it.id} ${it.label} ${it.url} ${it.events}" }}")
    val orders = listed.first { it.label == "Orders" }
    println("webhook test: ${callResult { webhooks.test(orders.id!!, businessId, onResult = it) }?.status}")
    println("webhook test async: ${webhooks.testAsync(orders.id!!, businessId, "order.created").map { it?.status }}")
    println("webhook test of unknown id: ${webhooks.testAsync("no-such-hook", businessId).exceptionOrNull()?.message}")
    val logs = callResult { webhooks.deliveryLogs(businessId, orders.id!!, onResult = it) }
    println("webhook delivery logs: ${logs?.payload?.map { "${it.webhookId} ${it.event}" }}")
    println("webhook unsubscribe: ${callResult { webhooks.unsubscribe(orders.id!!, businessId, it) }?.status}")
    webhooks.refreshWebhooks(businessId)
    println("webhooks after refresh: ${webhooks.webhooks.value.map { it.label }}")
}

suspend fun runTemplateJob() {
    val templates = NotificationTemplateHandler.shared()
    val businessId = BusinessHandler.shared().business.value.id
    val made = callResult {
        templates.create(businessId, "Order shipped", "order.shipped", title = "Hi {{name}}",
            body = "Order {{order}} is on its way", variables = listOf("name", "order"), onResult = it)
    }?.payload
    println("template create: ${made?.id} ${made?.name} ${made?.channel} ${made?.language}")
    templates.createAsync(businessId, "Order paid", "order.paid", channel = "EMAIL", subject = "Paid: {{order}}")
    callResult { templates.list(businessId, onResult = it) }
    println("template list: ${templates.templates.value.map { "${it.name} (${it.channel})" }}")
    println("template list of EMAIL: ${templates.listAsync(businessId, channel = "EMAIL").getOrNull()?.payload?.templates?.map { it.name }}")
    val rendered = templates.renderAsync(made!!.id!!, businessId, mapOf("name" to "Ada", "order" to "A-17")).getOrNull()?.payload
    println("template render: title=${rendered?.title} body=${rendered?.body}")
    val preview = callResult { templates.preview(businessId, "Dear {{name}}", "Total {{total}}", variables = mapOf("name" to "Bo", "total" to "12.50"), onResult = it) }?.payload
    println("template preview: title=${preview?.title} body=${preview?.body}")
    val updated = templates.updateAsync(UpdateNotificationTemplateRequest(id = made.id!!, businessId = businessId, title = "Hello {{name}}")).getOrNull()?.payload
    println("template update: title=${updated?.title} body=${updated?.body}")
    println("template delete: ${callResult { templates.delete(made.id!!, businessId, it) }?.status}")
    println("template render after delete: ${templates.renderAsync(made.id!!, businessId).exceptionOrNull()?.message}")
}

suspend fun runPreferencesJob() {
    val handler = NotificationPreferencesHandler.shared()
    val network = NotificationPreferencesNetwork.shared()
    val userId = AuthHandler.shared().getUserId()
    val businessId = BusinessHandler.shared().business.value.id
    println("channel types: " + listOf("EMAIL", "PUSH", "FAX", "email").associateWith { handler.isValidChannelType(it) })
    println("quiet hours: " + listOf("22:00" to "07:00", "" to "", "22:00" to "", "9:30" to "24:00").associateWith { (start, end) -> handler.isValidQuietHours(start, end) })

    val wanted = CreateNotificationPreferencesRequest(userId, listOf("EMAIL", "PUSH"), "22:00", "07:00")
    check(wanted.channels.all(handler::isValidChannelType) && handler.isValidQuietHours(wanted.quietHoursStart, wanted.quietHoursEnd))
    val made = awaitCallback { network.createPreferences(wanted, it) }?.payload
    println("preferences create: $made")
    handler.repository.emitPreferences(awaitCallback { network.retrievePreferences(userId, it) }?.payload ?: return)
    println("preferences retrieved: ${handler.repository.preferences.value}")
    val moved = network.updatePreferencesAsync(UpdateNotificationPreferencesRequest(made!!.id!!, userId, quietHoursStart = "23:00")).getOrNull()?.payload
    println("preferences update: quiet ${moved?.quietHoursStart}-${moved?.quietHoursEnd} channels ${moved?.channels}")
    println("preferences get: ${awaitCallback { network.getPreferences(it) }}")
    println("preferences of unknown user: ${network.retrievePreferencesAsync("no-such-user").exceptionOrNull()?.message}")

    for ((type, name) in listOf("EMAIL" to "Mail", "SMS" to "Texts", "PUSH" to "App push")) {
        awaitCallback { network.createChannel(CreateNotificationChannelRequest(businessId, type, name), it) }
    }
    handler.repository.emitAllChannels(awaitCallback { network.retrieveChannels(businessId) { r -> it(r) } }?.payload.orEmpty())
    println("channels: ${handler.repository.allChannels.value.map { "${it.id} ${it.type} ${it.name}" }}")
    val sms = handler.repository.allChannels.value.first { it.type == "SMS" }
    println("channel update: ${awaitCallback { network.updateChannel(UpdateNotificationChannelRequest(sms.id!!, businessId, isEnabled = false), it) }?.payload}")
    println("channels of type SMS: ${network.retrieveChannelsAsync(businessId, "SMS").getOrNull()?.payload}")
    println("channel delete: ${network.deleteChannelAsync(DeleteNotificationChannelRequest(sms.id!!, businessId)).map { it.status }}")
    println("channel delete again: ${awaitCallback { network.deleteChannel(DeleteNotificationChannelRequest(sms.id!!, businessId), it) }}")
}

suspend fun runConfigJob() {
    val configs = NotificationConfigNetwork.shared()
    val businessId = BusinessHandler.shared().business.value.id
    val mail = awaitCallback { configs.create(CreateNotificationConfigRequest(businessId, "smtp", "EMAIL"), it) }?.payload
    println("config create: $mail")
    configs.createAsync(CreateNotificationConfigRequest(businessId, "sms-gateway", "SMS")).getOrNull()
    println("config retrieve: ${awaitCallback { configs.retrieve(businessId) { r -> it(r) } }?.payload?.map { "${it.provider} ${it.channel}" }}")
    println("config retrieve smtp: ${configs.retrieveAsync(businessId, "smtp").getOrNull()?.payload?.map { it.id }}")
    val off = awaitCallback { configs.update(UpdateNotificationConfigRequest(mail!!.id!!, businessId, isEnabled = false), it) }?.payload
    println("config update: $off")
    println("config delete: ${configs.deleteAsync(DeleteNotificationConfigRequest(mail!!.id!!, businessId)).map { it.status }}")
    println("config delete again: ${awaitCallback { configs.delete(DeleteNotificationConfigRequest(mail.id!!, businessId), it) }}")
}

suspend fun runNotificationJob() {
    val network = NotificationNetwork.shared()
    val business = BusinessHandler.shared().business.value
    val userId = AuthHandler.shared().getUserId()
    network.sendAsync(SendNotificationRequest(business.id, "customer-7", "CONNECTION_REQUEST", "Connect?", "customer-7 wants to follow you"))
    val sent = network.sendToAllAsync(SendBulkNotificationRequest(business.id, listOf(userId, "customer-7"), "OFFER", "Spring sale", "20% off", "https://media.example.test/sale.png"))
    println("notification send to all: ${sent.map { it.status }}")

    AppConfig.shared().appType = AppType.BUSINESS
    val inbox = NotificationViewModel(business)
    inbox.retrieve()
    val listed = inbox.getAllData().awaitValue { it.size == 3 }
    println("business notifications: ${listed.map { "${it.id} ${it.type} ${it.user} ${it.status}" }}")
    val request = listed.first { it.type == "CONNECTION_REQUEST" }
    inbox.acceptConnectionRequest(request)
    val accepted = inbox.getAllData().awaitValue { all -> all.any { it.id == request.id && it.status == "ACCEPTED" } }
    println("connection accepted: ${accepted.first { it.id == request.id }.status}")

    val handler = NotificationConnectionHandler.shared()
    handler.repository.emitSelectedBannerMediaFile(listed.first { it.mediaUrl.isNotEmpty() })
    println("media: ${inbox.getMediaFile().value?.mediaUrl}")

    AppConfig.shared().appType = AppType.CUSTOMER
    val mine = NotificationViewModel(business)
    mine.retrieve()
    delay(300)
    println("user notifications of $userId: ${mine.getAllData().value.map { "${it.type} ${it.title}" }}")
    AppConfig.shared().appType = AppType.BUSINESS
}
