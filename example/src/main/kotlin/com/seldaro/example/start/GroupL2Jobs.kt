package com.seldaro.example.start

import com.seldaro.commerce.feature.analytics.handler.CommerceAnalyticsHandler
import com.seldaro.commerce.feature.analytics.handler.DashboardAnalyticsHandler
import com.seldaro.commerce.feature.analytics.viewModel.AnalyticsViewModel
import com.seldaro.commerce.feature.appbuild.network.AppBuildNetwork
import com.seldaro.commerce.feature.appbuild.network.StoreFcmConfigNetwork
import com.seldaro.core.feature.appbuild.network.CreateAppBuildConfigRequest
import com.seldaro.core.feature.appbuild.network.DeleteStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.RetrieveStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.SaveStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.TriggerBuildRequest
import com.seldaro.core.feature.appbuild.network.UpdateAppBuildConfigRequest
import com.seldaro.commerce.feature.auditlog.network.AuditLogNetwork
import com.seldaro.commerce.feature.email.handler.EmailMarketingHandler
import com.seldaro.commerce.feature.email.network.EmailMarketingNetwork
import com.seldaro.commerce.feature.email.network.EmailNetwork
import com.seldaro.commerce.feature.experiment.handler.ExperimentHandler
import com.seldaro.commerce.feature.support.handler.SupportHandler
import com.seldaro.commerce.feature.support.network.SupportNetwork
import com.seldaro.core.feature.support.network.AddTicketCommentRequest
import com.seldaro.core.feature.support.network.AssignSupportTicketRequest
import com.seldaro.core.feature.support.network.CloseSupportTicketRequest
import com.seldaro.core.feature.support.network.CreateSupportTicketRequest
import com.seldaro.core.feature.support.network.ReopenSupportTicketRequest
import com.seldaro.core.feature.support.network.ResolveSupportTicketRequest
import com.seldaro.core.feature.support.network.RetrieveSupportTicketsRequest
import com.seldaro.core.feature.support.network.RetrieveTicketCommentsRequest
import com.seldaro.core.feature.support.network.UpdateSupportTicketRequest
import com.seldaro.commerce.feature.whatsapp.handler.WhatsAppHandler
import com.seldaro.commerce.feature.whatsapp.network.WhatsBaseNetwork
import com.seldaro.commerce.feature.whatsapp.network.deleteConfig
import com.seldaro.commerce.feature.whatsapp.network.updateTemplate
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.whatsapp.model.WhatsAppMessage
import com.seldaro.core.feature.whatsapp.model.WhatsAppMessageStatus
import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplate
import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplateStatus
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppTemplateRequest
import com.seldaro.core.network.AppJson
import com.seldaro.stubs.backend.StubBackend
import com.seldaro.stubs.backend.rules.WHATSAPP_CONFIG
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import com.seldaro.commerce.feature.experiment.network.FeatureFlagNetwork
import com.seldaro.core.feature.auditlog.network.CreateAuditLogRequest
import com.seldaro.core.feature.auditlog.network.RetrieveAuditLogRequest
import com.seldaro.core.feature.email.network.CancelEmailCampaignRequest
import com.seldaro.core.feature.email.network.CreateEmailCampaignRequest
import com.seldaro.core.feature.email.network.CreateMarketingTemplateRequest
import com.seldaro.core.feature.email.network.RetrieveEmailCampaignStatsRequest
import com.seldaro.core.feature.email.network.RetrieveEmailCampaignsRequest
import com.seldaro.core.feature.email.network.RetrieveEmailLogsRequest
import com.seldaro.core.feature.email.network.RetrieveEmailSubscribersRequest
import com.seldaro.core.feature.email.network.SaveEmailTemplateRequest
import com.seldaro.core.feature.email.network.SendEmailCampaignRequest
import com.seldaro.core.feature.email.network.SendEmailRequest
import com.seldaro.core.feature.email.network.SubscribeEmailRequest
import com.seldaro.core.feature.experiment.network.CreateFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.EvaluateFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.RetrieveFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.UpdateFeatureFlagRequest
import com.seldaro.example.awaitCallback

/** Group L2's jobs (store operations), run from the start against the backend stand-in. */
suspend fun runGroupL2Jobs(backend: StubBackend) {
    runAuditLogJob()
    runExperimentJob()
    runEmailJob()
    runWhatsAppJob(backend)
    runAnalyticsJob(backend)
    runSupportJob()
    runAppBuildJob()
}

suspend fun runAuditLogJob() {
    val audit = AuditLogNetwork.shared()
    val business = "audit-business"
    audit.createAsync(CreateAuditLogRequest(business, "user-1", "PRODUCT_UPDATED", "PRODUCT", "p-1", "price 10 -> 12")).getOrThrow()
    val created = awaitCallback { audit.create(CreateAuditLogRequest(business, "user-2", "ORDER_CANCELLED", "ORDER", "o-7"), it) }
    println("audit log created: ${created.payload}")
    val orders = audit.retrieveAsync(RetrieveAuditLogRequest(business, entityType = "ORDER")).getOrThrow()
    println("audit log of orders: ${orders.payload.map { "${it.action} ${it.entityId} by ${it.userId}" }}")
    val all = awaitCallback { audit.retrieve(RetrieveAuditLogRequest(business), it) }
    println("audit log of the business: ${all.payload.map { it.action }}")
}

suspend fun runExperimentJob() {
    val experiments = ExperimentHandler.shared()
    val flags = FeatureFlagNetwork.shared()
    val business = "experiment-business"
    val variants = listOf("control", "green-button", "big-banner")
    println("variants: ${listOf("user-1", "user-2", "user-3").map { experiments.assignVariant(it, "exp-checkout", variants) }}")
    println("conversion rate of 37 in 1200: ${experiments.calculateConversionRate(1200, 37)}")
    println("DRAFT -> RUNNING: ${experiments.isValidTransition("DRAFT", "RUNNING")}, COMPLETED -> RUNNING: ${experiments.isValidTransition("COMPLETED", "RUNNING")}")

    val flag = awaitCallback { flags.create(CreateFeatureFlagRequest(business, "new-checkout", "New checkout", true, 30.0, listOf("vip-1")), it) }?.payload!!
    println("flag created: $flag")
    flags.updateAsync(UpdateFeatureFlagRequest(flag.id, business, rolloutPercentage = 50.0)).getOrThrow()
    val stored = flags.retrieveAsync(RetrieveFeatureFlagRequest(business, "new-checkout")).getOrThrow().payload
    experiments.repository.emitAllFeatureFlags(stored)
    val held = experiments.repository.allFeatureFlags.value.single()
    for (user in listOf("vip-1", "user-1", "user-2", "user-7")) {
        val local = experiments.evaluateFlag(held.isEnabled, held.rolloutPercentage, held.targetUsers, user)
        val server = awaitCallback { flags.evaluate(EvaluateFeatureFlagRequest(business, "new-checkout", user), it) }?.payload?.enabled
        println("flag new-checkout (rollout ${held.rolloutPercentage}) for $user: local $local, server $server")
    }
}

suspend fun runEmailJob() {
    val marketing = EmailMarketingNetwork.shared()
    val handler = EmailMarketingHandler.shared()
    val email = EmailNetwork.shared()
    val business = "email-business"

    val template = awaitCallback { email.saveTemplate(SaveEmailTemplateRequest(businessId = business, name = "Receipt", subject = "Your receipt"), it) }?.payload!!
    email.sendAsync(SendEmailRequest(business, "ann@shop.test", "Your receipt", templateId = template.id)).getOrThrow()
    println("email log: ${email.retrieveLogsAsync(RetrieveEmailLogsRequest(business)).getOrThrow().payload.map { "${it.to}: ${it.subject}" }}")

    val news = marketing.createTemplateAsync(CreateMarketingTemplateRequest(business, "News", "Spring sale", "<p>20% off</p>")).getOrThrow().payload!!
    for (address in listOf("ann@shop.test", "bob@shop.test", "cy@shop.test")) marketing.subscribeAsync(SubscribeEmailRequest(business, address)).getOrThrow()
    println("subscribers: ${awaitCallback { marketing.retrieveSubscribers(RetrieveEmailSubscribersRequest(business), it) }?.payload?.map { it.email }}")
    val spring = marketing.createCampaignAsync(CreateEmailCampaignRequest(business, "Spring", news.id)).getOrThrow().payload!!
    val autumn = marketing.createCampaignAsync(CreateEmailCampaignRequest(business, "Autumn", news.id)).getOrThrow().payload!!
    println("DRAFT -> SENDING allowed: ${handler.isValidTransition(spring.status, "SENDING")}")
    val sent = awaitCallback { marketing.sendCampaign(SendEmailCampaignRequest(spring.id, business), it) }?.payload!!
    println("sent: ${sent.name} ${sent.status} to ${sent.sentCount}")
    println("SENT -> CANCELLED allowed: ${handler.isValidTransition(sent.status, "CANCELLED")}, backend: ${marketing.cancelCampaignAsync(CancelEmailCampaignRequest(sent.id, business)).exceptionOrNull()?.message}")
    println("cancel autumn: ${marketing.cancelCampaignAsync(CancelEmailCampaignRequest(autumn.id, business)).getOrThrow().payload?.status}")
    val campaigns = marketing.retrieveCampaignsAsync(RetrieveEmailCampaignsRequest(business)).getOrThrow().payload
    handler.repository.emitAllCampaigns(campaigns)
    println("campaigns: ${handler.repository.allCampaigns.value.map { "${it.name} ${it.status}" }}")
    val stats = marketing.getCampaignStatsAsync(RetrieveEmailCampaignStatsRequest(spring.id, business)).getOrThrow().payload!!
    println("stats of ${spring.name}: sent ${stats.sentCount}, open rate ${handler.calculateOpenRate(stats.sentCount, 1)}%, click rate ${handler.calculateClickRate(stats.sentCount, 0)}%")
}

/**
 * Templates are made and approved at the messaging provider, not through this library: the job
 * gives the stand-in a business's config and templates, then changes them through the network.
 */
suspend fun runWhatsAppJob(backend: StubBackend) {
    val network = SeldaroKoin.get<WhatsBaseNetwork>()
    val handler = WhatsAppHandler.shared()
    val business = "whatsapp-business"
    backend.create(WHATSAPP_CONFIG, JsonObject(mapOf("businessId" to JsonPrimitive(business), "phoneNumber" to JsonPrimitive("+919812345678"))))
    val seeded = listOf("order_shipped", "cart_reminder").map { name ->
        val record = backend.create("whatsapp", AppJson.json.encodeToJsonElement(WhatsAppTemplate.serializer(), WhatsAppTemplate(businessId = business, name = name, body = "Hi {{1}}")).jsonObject)
        AppJson.json.decodeFromJsonElement(WhatsAppTemplate.serializer(), record)
    }
    val shipped = seeded.first()
    val approve = handler.isValidTemplateTransition(shipped.status, WhatsAppTemplateStatus.APPROVED)
    println("PENDING -> APPROVED allowed: $approve, APPROVED -> REJECTED allowed: ${handler.isValidTemplateTransition(WhatsAppTemplateStatus.APPROVED, WhatsAppTemplateStatus.REJECTED)}")
    val approved = callResult { network.updateTemplate(UpdateWhatsAppTemplateRequest(shipped.id, business, status = WhatsAppTemplateStatus.APPROVED), it) }?.payload
    println("template updated: $approved")
    println("template deleted: ${callResult { network.deleteTemplate(DeleteWhatsAppTemplateRequest(seeded[1].id, business), it) }?.payload?.name}")
    println("deleted again: ${callResult { network.deleteTemplate(DeleteWhatsAppTemplateRequest(seeded[1].id, business), it) }}")
    handler.getRepository().emitTemplates(listOfNotNull(approved))
    println("templates held: ${handler.getRepository().templates.value.map { "${it.name} ${it.status}" }}")
    println("config deleted: ${callResult { network.deleteConfig(business, it) }?.payload?.phoneNumber}")

    val messages = listOf("+919812345678", "+14155550100", "+447700900123", "+15551234567").mapIndexed { i, to ->
        WhatsAppMessage("m$i", business, to, status = listOf(WhatsAppMessageStatus.READ, WhatsAppMessageStatus.DELIVERED, WhatsAppMessageStatus.READ, WhatsAppMessageStatus.FAILED)[i])
    }
    handler.getRepository().emitMessages(messages)
    val held = handler.getRepository().messages.value
    val delivered = held.count { it.status == WhatsAppMessageStatus.DELIVERED || it.status == WhatsAppMessageStatus.READ }
    val read = held.count { it.status == WhatsAppMessageStatus.READ }
    println("delivery rate: ${handler.calculateDeliveryRate(held.size, delivered)}%, read rate: ${handler.calculateReadRate(delivered, read)}%")
    println("DELIVERED -> READ allowed: ${handler.isValidMessageTransition(WhatsAppMessageStatus.DELIVERED, WhatsAppMessageStatus.READ)}, READ -> FAILED allowed: ${handler.isValidMessageTransition(WhatsAppMessageStatus.READ, WhatsAppMessageStatus.FAILED)}")
    println("phone checks: ${listOf("+919812345678", "9812345678", "+0123456", "+1234567890123456").associateWith { handler.isValidPhoneNumber(it) }}")
}

/** Orders are group E's; the job gives the stand-in a business's orders, which the analytics read. */
fun seedOrders(backend: StubBackend, business: String) {
    val day = 1_765_929_600_000L // 2025-12-17 00:00 UTC
    val hour = 3_600_000L
    listOf(
        Triple("ann", 40.0, day + 9 * hour), Triple("bob", 25.5, day + 9 * hour + 600_000),
        Triple("ann", 60.0, day + 24 * hour + 18 * hour), Triple("cy", 14.5, day + 24 * hour + 9 * hour),
    ).forEachIndexed { i, (customer, total, at) ->
        val items = JsonArray(listOf(
            JsonObject(mapOf("productId" to JsonPrimitive("p-tea"), "name" to JsonPrimitive("Green tea"), "quantity" to JsonPrimitive(i + 1))),
            JsonObject(mapOf("productId" to JsonPrimitive("p-mug"), "name" to JsonPrimitive("Mug"), "quantity" to JsonPrimitive(1))),
        ))
        backend.create("order", JsonObject(mapOf(
            "businessId" to JsonPrimitive(business), "storeId" to JsonPrimitive(if (i == 3) "store-2" else "store-1"),
            "customerId" to JsonPrimitive(customer), "total" to JsonPrimitive(total), "createdAt" to JsonPrimitive(at), "items" to items,
        )))
    }
}

suspend fun runAnalyticsJob(backend: StubBackend) {
    val business = "analytics-business"
    seedOrders(backend, business)
    val commerce = CommerceAnalyticsHandler.shared()
    println("revenue: ${commerce.revenue(business, "THIS_WEEK")}")
    println("orders: ${commerce.orders(business, "THIS_WEEK")}")
    println("customers: ${commerce.customers(business, "THIS_WEEK")}")
    println("top sellers: ${commerce.topSellers(business, 1).map { "${it.name} x${it.quantity}" }}")
    println("popular hours: ${commerce.popularHours(business)}")

    val dashboard = DashboardAnalyticsHandler.shared()
    dashboard.fetchMetrics(business)
    println("dashboard metrics: ${dashboard.repository.metrics.awaitValue { it != null }}")
    dashboard.fetchSalesAnalytics(business, storeId = "store-1")
    println("dashboard sales of store-1: ${dashboard.repository.salesAnalytics.awaitValue { it != null }}")
    dashboard.fetchCustomerAnalytics(business)
    println("dashboard customers: ${dashboard.repository.customerAnalytics.awaitValue { it != null }}, loading after: ${dashboard.repository.isLoading.awaitValue { !it }}")

    val screen = AnalyticsViewModel()
    screen.fetchAnalytics(business, endDate = 1_765_929_600_000L + 86_400_000L)
    println("analytics of the first day: ${screen.analytics.awaitValue { it != null }}")
    screen.isRefreshing.awaitValue { !it }
    screen.fetchAnalytics("")
    println("empty business id: refreshing ${screen.isRefreshing.value}, error ${screen.errorMessage.value}")
}

suspend fun runSupportJob() {
    val support = SupportNetwork.shared()
    val handler = SupportHandler.shared()
    val business = "support-business"
    println("priority URGENT valid: ${handler.isValidPriority("URGENT")}, CRITICAL valid: ${handler.isValidPriority("CRITICAL")}, category REFUND valid: ${handler.isValidCategory("REFUND")}")
    val late = awaitCallback { support.createTicket(CreateSupportTicketRequest(business, "ann", "Parcel late", "Order 17 not here", "HIGH", "SHIPPING", "Ann", "ann@shop.test"), it) }.ticket!!
    support.createTicketAsync(CreateSupportTicketRequest(business, "bob", "Card charged twice", "", "URGENT", "PAYMENT")).getOrThrow()
    support.createTicketAsync(CreateSupportTicketRequest(business, "cy", "Change email", "", "LOW", "ACCOUNT")).getOrThrow()
    val listed = support.retrieveTicketsAsync(RetrieveSupportTicketsRequest(business)).getOrThrow().tickets
    handler.repository.emitAllTickets(listed.sortedByDescending { handler.priorityWeight(it.priority) })
    println("tickets by priority: ${handler.repository.allTickets.value.map { "${it.priority} ${it.subject} (${it.status})" }}")

    println("updated: ${support.updateTicketAsync(UpdateSupportTicketRequest(late.id, priority = "URGENT")).getOrThrow().ticket?.priority}")
    val assigned = awaitCallback { support.assignTicket(AssignSupportTicketRequest(late.id, "agent-7"), it) }.ticket!!
    println("assigned: ${assigned.assignedTo}, status ${assigned.status}")
    support.addCommentAsync(AddTicketCommentRequest(late.id, "Courier says tomorrow")).getOrThrow()
    val comment = awaitCallback { support.addComment(AddTicketCommentRequest(late.id, "Thanks!"), it) }
    println("comment: ${comment.body} at ${comment.createdAt.isNotEmpty()}")
    println("comments: ${support.retrieveCommentsAsync(RetrieveTicketCommentsRequest(late.id)).getOrThrow().payload.map { it.body }}")
    println("${assigned.status} -> RESOLVED allowed: ${handler.isValidTransition(assigned.status, "RESOLVED")}")
    println("resolved: ${support.resolveTicketAsync(ResolveSupportTicketRequest(late.id, "Delivered")).getOrThrow().ticket?.let { "${it.status} ${it.resolution}" }}")
    println("reopen RESOLVED allowed: ${handler.canReopen("RESOLVED")}, backend: ${support.reopenTicketAsync(ReopenSupportTicketRequest(late.id)).exceptionOrNull()?.message}")
    val closed = support.closeTicketAsync(CloseSupportTicketRequest(late.id)).getOrThrow().ticket!!
    println("closed: ${closed.status}; reopen allowed: ${handler.canReopen(closed.status)}")
    val reopened = support.reopenTicketAsync(ReopenSupportTicketRequest(late.id)).getOrThrow().ticket!!
    println("reopened: ${reopened.status} (handler's target ${handler.reopenTargetStatus()})")
    handler.repository.emitCurrentTicket(reopened)
}

suspend fun runAppBuildJob() {
    val builds = AppBuildNetwork.shared()
    val fcm = StoreFcmConfigNetwork.shared()
    val business = "appbuild-business"
    val config = awaitCallback { builds.createConfig(CreateAppBuildConfigRequest(business, "store-1", "Tea House", "shop.tea.app", "ANDROID"), it) }?.payload!!
    builds.createConfigAsync(CreateAppBuildConfigRequest(business, "store-2", "Tea House Two", "shop.tea.two", "IOS")).getOrThrow()
    println("config updated: ${builds.updateConfigAsync(UpdateAppBuildConfigRequest(config.id, business, appName = "Tea House Plus")).getOrThrow().payload?.appName}")
    println("configs of store-1: ${builds.retrieveConfigsAsync(business, "store-1").getOrThrow().payload.map { it.appName }}")
    println("configs listed: ${awaitCallback { builds.retrieveConfigs(business, "", it) }?.payload?.map { it.packageName }}")

    val first = awaitCallback { builds.triggerBuild(TriggerBuildRequest(business, config.id), it) }?.payload
    val joined = builds.triggerBuildAsync(TriggerBuildRequest(business, config.id)).getOrThrow().payload
    println("trigger: ${first?.map { "${it.id} ${it.status}" }}, repeated within 5 s joins it: ${joined?.map { it.id }}")
    val release = first!!.first()
    println("releases: ${builds.getReleasesAsync(config.id, business, 5).getOrThrow().payload.map { "${it.id} ${it.status}" }}")
    println("cancel: ${awaitCallback { builds.cancelBuild(release.id, business, it) }?.payload?.status}")
    println("cancel again: ${builds.cancelBuildAsync(release.id, business).exceptionOrNull()?.message}")
    println("config deleted: ${awaitCallback { builds.deleteConfig(config.id, business, it) }?.payload?.appName}")

    awaitCallback { fcm.saveConfig(SaveStoreFcmConfigRequest(business, "store-1", "tea-push", "1001"), it) }
    val saved = fcm.saveConfigAsync(SaveStoreFcmConfigRequest(business, "store-1", "tea-push", "2002")).getOrThrow().payload
    println("fcm saved twice, kept once: $saved")
    println("fcm retrieved: ${awaitCallback { fcm.retrieveConfig(RetrieveStoreFcmConfigRequest(business, "store-1"), it) }?.payload?.senderId}")
    println("fcm deleted: ${awaitCallback { fcm.deleteConfig(DeleteStoreFcmConfigRequest(business, "store-1"), it) }}, again: ${fcm.deleteConfigAsync(DeleteStoreFcmConfigRequest(business, "store-1")).isSuccess}")
}
