/*
 * Declares read access and suspend writers for the campaign, all-campaigns and segment state; it
 * has no clear operation, so resetting needs the concrete repository.
 */
package com.seldaro.commerce.feature.campaign.repository

import com.seldaro.core.feature.campaign.model.Campaign
import com.seldaro.core.feature.campaign.model.CustomerSegment
import kotlinx.coroutines.flow.StateFlow

/**
 * Contract for campaign state.
 */
interface ICampaignRepository {
    val campaign: StateFlow<Campaign>
    suspend fun emitCampaign(value: Campaign)

    val allCampaigns: StateFlow<List<Campaign>>
    suspend fun emitAllCampaigns(value: List<Campaign>)

    val allSegments: StateFlow<List<CustomerSegment>>
    suspend fun emitAllSegments(value: List<CustomerSegment>)
}
