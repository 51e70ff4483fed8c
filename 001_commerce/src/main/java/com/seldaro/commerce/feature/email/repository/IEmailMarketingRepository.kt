/*
 * Defines the marketing state contract. It holds one current template and one current campaign,
 * plus lists of templates, campaigns and subscribers. Each is readable as a StateFlow and replaced
 * only through its matching suspend emit method.
 */
package com.seldaro.commerce.feature.email.repository

import com.seldaro.core.feature.email.model.EmailCampaign
import com.seldaro.core.feature.email.model.EmailSubscriber
import com.seldaro.core.feature.email.model.MarketingEmailTemplate
import kotlinx.coroutines.flow.StateFlow

/**
 * Email marketing (templates, campaigns, subscribers) state contract.
 */
interface IEmailMarketingRepository {
    val template: StateFlow<MarketingEmailTemplate>
    val allTemplates: StateFlow<List<MarketingEmailTemplate>>
    val campaign: StateFlow<EmailCampaign>
    val allCampaigns: StateFlow<List<EmailCampaign>>
    /**
     * Subscribers are kept only as a list, with no current single subscriber.
     */
    val allSubscribers: StateFlow<List<EmailSubscriber>>

    suspend fun emitTemplate(value: MarketingEmailTemplate)
    suspend fun emitAllTemplates(value: List<MarketingEmailTemplate>)
    suspend fun emitCampaign(value: EmailCampaign)
    suspend fun emitAllCampaigns(value: List<EmailCampaign>)
    /**
     * This replaces the whole subscriber list, and there is no method to add or remove a single
     * subscriber.
     */
    suspend fun emitAllSubscribers(value: List<EmailSubscriber>)
}
