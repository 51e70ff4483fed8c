package com.seldaro.core.feature.email.model

import kotlinx.serialization.Serializable

/** A marketing email template that campaigns are sent from. */
@Serializable
data class MarketingEmailTemplate(
    val id: String = "",
    val businessId: String = "",
    val name: String = "",
    val subject: String = "",
    val htmlBody: String = "",
)

/** A campaign and its counts; status is DRAFT, SCHEDULED, SENDING, SENT, PAUSED or CANCELLED. */
@Serializable
data class EmailCampaign(
    val id: String = "",
    val businessId: String = "",
    val name: String = "",
    val templateId: String = "",
    val status: String = "DRAFT",
    val sentCount: Int = 0,
    val openedCount: Int = 0,
    val clickedCount: Int = 0,
)

@Serializable
data class EmailCampaignStats(
    val id: String = "",
    val sentCount: Int = 0,
    val openedCount: Int = 0,
    val clickedCount: Int = 0,
)

@Serializable
data class EmailSubscriber(
    val id: String = "",
    val businessId: String = "",
    val email: String = "",
    val name: String = "",
)

/** A transactional email template, saved in one call. */
@Serializable
data class EmailTemplate(
    val id: String = "",
    val businessId: String = "",
    val name: String = "",
    val subject: String = "",
    val body: String = "",
)

/** One email sent. */
@Serializable
data class EmailLog(
    val id: String = "",
    val businessId: String = "",
    val to: String = "",
    val subject: String = "",
    val templateId: String = "",
)
