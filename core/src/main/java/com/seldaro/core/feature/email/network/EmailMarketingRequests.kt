/*
 * Request bodies and reply envelopes for marketing templates, campaigns and subscribers. Every
 * reply has the same status, message and payload shape. Single-record replies default payload to
 * null, and list replies default it to an empty list. A reply that is missing its payload
 * therefore decodes as empty rather than failing.
 */
package com.seldaro.core.feature.email.network

import com.seldaro.core.feature.email.model.EmailCampaign
import com.seldaro.core.feature.email.model.EmailCampaignStats
import com.seldaro.core.feature.email.model.EmailSubscriber
import com.seldaro.core.feature.email.model.MarketingEmailTemplate
import kotlinx.serialization.Serializable

/**
 * Unlike the update request, every template field here is a non-null string that defaults to
 * empty.
 */
@Serializable
data class CreateMarketingTemplateRequest(
    val businessId: String = "",
    val name: String = "",
    val subject: String = "",
    val htmlBody: String = "",
)

/** The fields left null are not sent, so the template keeps them. */
@Serializable
data class UpdateMarketingTemplateRequest(
    val id: String = "",
    val businessId: String = "",
    val name: String? = null,
    val subject: String? = null,
    val htmlBody: String? = null,
)

@Serializable
data class RetrieveMarketingTemplatesRequest(val businessId: String = "")

@Serializable
data class DeleteMarketingTemplateRequest(val id: String = "", val businessId: String = "")

/**
 * status defaults to DRAFT, the same default EmailCampaign uses.
 */
@Serializable
data class CreateEmailCampaignRequest(
    val businessId: String = "",
    val name: String = "",
    val templateId: String = "",
    val status: String = "DRAFT",
)

/**
 * Campaign actions (send, cancel, stats) all name the campaign by id together with businessId.
 */
@Serializable
data class SendEmailCampaignRequest(val id: String = "", val businessId: String = "")

/**
 * status is a non-null string that defaults to empty, unlike the nullable filters used elsewhere.
 */
@Serializable
data class RetrieveEmailCampaignsRequest(val businessId: String = "", val status: String = "")

@Serializable
data class CancelEmailCampaignRequest(val id: String = "", val businessId: String = "")

@Serializable
data class RetrieveEmailCampaignStatsRequest(val id: String = "", val businessId: String = "")

/**
 * Subscribing carries no id; the subscriber is described by email and name, while unsubscribing
 * names it by id.
 */
@Serializable
data class SubscribeEmailRequest(val businessId: String = "", val email: String = "", val name: String = "")

@Serializable
data class UnsubscribeEmailRequest(val id: String = "", val businessId: String = "")

@Serializable
data class RetrieveEmailSubscribersRequest(val businessId: String = "")

/**
 * Template replies come as a pair: this one for a single template, the next for a list.
 */
@Serializable
data class MarketingTemplateResponse(val status: String = "", val message: String = "", val payload: MarketingEmailTemplate? = null)

@Serializable
data class MarketingTemplatesResponse(val status: String = "", val message: String = "", val payload: List<MarketingEmailTemplate> = emptyList())

@Serializable
data class EmailCampaignResponse(val status: String = "", val message: String = "", val payload: EmailCampaign? = null)

@Serializable
data class EmailCampaignsResponse(val status: String = "", val message: String = "", val payload: List<EmailCampaign> = emptyList())

/**
 * Stats come back as EmailCampaignStats, which holds only the counts and not the full campaign.
 */
@Serializable
data class EmailCampaignStatsResponse(val status: String = "", val message: String = "", val payload: EmailCampaignStats? = null)

@Serializable
data class EmailSubscriberResponse(val status: String = "", val message: String = "", val payload: EmailSubscriber? = null)

@Serializable
data class EmailSubscribersResponse(val status: String = "", val message: String = "", val payload: List<EmailSubscriber> = emptyList())
