/*
 * Declares callback-based calls for marketing templates, campaigns and subscribers. Each call
 * takes one typed request, returns nothing, and reports its result only through onResult. Every
 * callback gets a nullable response, so callers must handle null. Template and campaign calls
 * answer with single-item or list response types, and the list fetches are split from the
 * single-item writes.
 */
package com.seldaro.commerce.feature.email.network

import com.seldaro.core.feature.email.network.CancelEmailCampaignRequest
import com.seldaro.core.feature.email.network.CreateEmailCampaignRequest
import com.seldaro.core.feature.email.network.CreateMarketingTemplateRequest
import com.seldaro.core.feature.email.network.DeleteMarketingTemplateRequest
import com.seldaro.core.feature.email.network.EmailCampaignResponse
import com.seldaro.core.feature.email.network.EmailCampaignStatsResponse
import com.seldaro.core.feature.email.network.EmailCampaignsResponse
import com.seldaro.core.feature.email.network.EmailSubscriberResponse
import com.seldaro.core.feature.email.network.EmailSubscribersResponse
import com.seldaro.core.feature.email.network.MarketingTemplateResponse
import com.seldaro.core.feature.email.network.MarketingTemplatesResponse
import com.seldaro.core.feature.email.network.RetrieveEmailCampaignStatsRequest
import com.seldaro.core.feature.email.network.RetrieveEmailCampaignsRequest
import com.seldaro.core.feature.email.network.RetrieveEmailSubscribersRequest
import com.seldaro.core.feature.email.network.RetrieveMarketingTemplatesRequest
import com.seldaro.core.feature.email.network.SendEmailCampaignRequest
import com.seldaro.core.feature.email.network.SubscribeEmailRequest
import com.seldaro.core.feature.email.network.UnsubscribeEmailRequest
import com.seldaro.core.feature.email.network.UpdateMarketingTemplateRequest

/**
 * Nothing here checks campaign status. The allowed moves live only in EmailMarketingHandler's
 * transition table.
 */
interface IEmailMarketingNetwork {

    // Marketing Email Templates
    fun createTemplate(request: CreateMarketingTemplateRequest, onResult: (MarketingTemplateResponse?) -> Unit)

    /**
     * Create and update are separate calls with their own request types. Both reply with the same
     * single-template response.
     */
    fun updateTemplate(request: UpdateMarketingTemplateRequest, onResult: (MarketingTemplateResponse?) -> Unit)

    fun retrieveTemplates(request: RetrieveMarketingTemplatesRequest, onResult: (MarketingTemplatesResponse?) -> Unit)

    /**
     * The delete call replies with a single-template response rather than a list, like create and
     * update.
     */
    fun deleteTemplate(request: DeleteMarketingTemplateRequest, onResult: (MarketingTemplateResponse?) -> Unit)

    // Campaigns
    fun createCampaign(request: CreateEmailCampaignRequest, onResult: (EmailCampaignResponse?) -> Unit)

    /**
     * This call answers with a single-campaign response rather than a stats or list type.
     */
    fun sendCampaign(request: SendEmailCampaignRequest, onResult: (EmailCampaignResponse?) -> Unit)

    fun retrieveCampaigns(request: RetrieveEmailCampaignsRequest, onResult: (EmailCampaignsResponse?) -> Unit)

    /**
     * The handler's table permits a move to CANCELLED from every status except SENT and CANCELLED,
     * but this declaration does not enforce that.
     */
    fun cancelCampaign(request: CancelEmailCampaignRequest, onResult: (EmailCampaignResponse?) -> Unit)

    /**
     * This is the only campaign call that uses a stats response type, separate from the campaign
     * response.
     */
    fun getCampaignStats(request: RetrieveEmailCampaignStatsRequest, onResult: (EmailCampaignStatsResponse?) -> Unit)

    // Subscribers
    fun subscribe(request: SubscribeEmailRequest, onResult: (EmailSubscriberResponse?) -> Unit)

    /**
     * Subscribe and unsubscribe share the single-subscriber response type.
     */
    fun unsubscribe(request: UnsubscribeEmailRequest, onResult: (EmailSubscriberResponse?) -> Unit)

    /**
     * This call answers with a list response, which matches the repository's allSubscribers list.
     */
    fun retrieveSubscribers(request: RetrieveEmailSubscribersRequest, onResult: (EmailSubscribersResponse?) -> Unit)
}
