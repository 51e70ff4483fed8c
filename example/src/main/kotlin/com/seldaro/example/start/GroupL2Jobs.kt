package com.seldaro.example.start

import com.seldaro.commerce.feature.auditlog.network.AuditLogNetwork
import com.seldaro.commerce.feature.email.handler.EmailMarketingHandler
import com.seldaro.commerce.feature.email.network.EmailMarketingNetwork
import com.seldaro.commerce.feature.email.network.EmailNetwork
import com.seldaro.commerce.feature.experiment.handler.ExperimentHandler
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
suspend fun runGroupL2Jobs() {
    runAuditLogJob()
    runExperimentJob()
    runEmailJob()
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
