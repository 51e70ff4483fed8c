/*
 * Keeps the current marketing template and campaign, plus lists of templates, campaigns and
 * subscribers, in StateFlows, so collectors always see the latest value. Each public flow is a
 * read-only view of a private mutable one. The suspend emit methods are the interface's only write
 * path, and clear() resets every flow.
 */
package com.seldaro.commerce.feature.email.repository

import com.seldaro.core.feature.email.model.EmailCampaign
import com.seldaro.core.feature.email.model.EmailSubscriber
import com.seldaro.core.feature.email.model.MarketingEmailTemplate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Concrete email marketing state storage.
 */
class EmailMarketingRepository : IEmailMarketingRepository {

    /**
     * The flow starts from a default-built template instead of null, so readers never meet an
     * unset state.
     */
    private val _template: MutableStateFlow<MarketingEmailTemplate> = MutableStateFlow(MarketingEmailTemplate())
    override val template: StateFlow<MarketingEmailTemplate> = _template

    override suspend fun emitTemplate(value: MarketingEmailTemplate) {
        // A MutableStateFlow emit just sets the value without suspending. A value equal to the
        // current one is not re-delivered to collectors.
        _template.emit(value)
    }

    /**
     * The list flows start as empty lists, and emitted lists are stored as given.
     */
    private val _allTemplates: MutableStateFlow<List<MarketingEmailTemplate>> = MutableStateFlow(ArrayList())
    override val allTemplates: StateFlow<List<MarketingEmailTemplate>> = _allTemplates

    override suspend fun emitAllTemplates(value: List<MarketingEmailTemplate>) {
        _allTemplates.emit(value)
    }

    private val _campaign: MutableStateFlow<EmailCampaign> = MutableStateFlow(EmailCampaign())
    override val campaign: StateFlow<EmailCampaign> = _campaign

    override suspend fun emitCampaign(value: EmailCampaign) {
        _campaign.emit(value)
    }

    private val _allCampaigns: MutableStateFlow<List<EmailCampaign>> = MutableStateFlow(ArrayList())
    override val allCampaigns: StateFlow<List<EmailCampaign>> = _allCampaigns

    override suspend fun emitAllCampaigns(value: List<EmailCampaign>) {
        _allCampaigns.emit(value)
    }

    private val _allSubscribers: MutableStateFlow<List<EmailSubscriber>> = MutableStateFlow(ArrayList())
    override val allSubscribers: StateFlow<List<EmailSubscriber>> = _allSubscribers

    override suspend fun emitAllSubscribers(value: List<EmailSubscriber>) {
        _allSubscribers.emit(value)
    }

    /**
     * This writes .value directly, so it runs outside a coroutine. It is not part of the
     * interface, so callers need the concrete type to reset state.
     */
    fun clear() {
        _template.value = MarketingEmailTemplate()
        _allTemplates.value = ArrayList()
        _campaign.value = EmailCampaign()
        _allCampaigns.value = ArrayList()
        _allSubscribers.value = ArrayList()
    }
}
