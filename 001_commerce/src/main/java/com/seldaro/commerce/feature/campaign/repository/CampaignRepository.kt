/*
 * Holds the selected campaign, the list of all campaigns and the list of customer segments as
 * three independent state flows. Each is read through a read-only StateFlow view and written
 * through a suspend emitter from ICampaignRepository. clear() restores all three to their starting
 * values without suspending.
 */
package com.seldaro.commerce.feature.campaign.repository

import com.seldaro.core.feature.campaign.model.Campaign
import com.seldaro.core.feature.campaign.model.CustomerSegment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Repository for managing active campaign state.
 *
 * Handles local state for campaigns and target segments.
 */
class CampaignRepository : ICampaignRepository {

    // ------------------------------------------------------
    // CAMPAIGN STATE
    // ------------------------------------------------------

    private val _campaignState = MutableStateFlow(Campaign())
    /**
     * Exposes the mutable flow typed as StateFlow, so holders of this property cannot write to it;
     * only the emitters and clear() change the value.
     */
    override val campaign: StateFlow<Campaign> = _campaignState

    override suspend fun emitCampaign(value: Campaign) {
        _campaignState.emit(value)
    }

    private val _allCampaigns = MutableStateFlow<List<Campaign>>(mutableListOf())
    override val allCampaigns: StateFlow<List<Campaign>> = _allCampaigns

    /**
     * StateFlow compares values by equals, so emitting a list equal to the current one wakes no
     * collector.
     */
    override suspend fun emitAllCampaigns(value: List<Campaign>) {
        _allCampaigns.emit(value)
    }

    // ------------------------------------------------------
    // SEGMENT STATE
    // ------------------------------------------------------

    private val _allSegments = MutableStateFlow<List<CustomerSegment>>(mutableListOf())
    override val allSegments: StateFlow<List<CustomerSegment>> = _allSegments

    override suspend fun emitAllSegments(value: List<CustomerSegment>) {
        _allSegments.emit(value)
    }

    // ------------------------------------------------------
    // CLEAR
    // ------------------------------------------------------

    fun clear() {
        _campaignState.value = Campaign()
        _allCampaigns.value = mutableListOf()
        _allSegments.value = mutableListOf()
    }
}
