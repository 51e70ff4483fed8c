/*
 * Declares the callback-style network contract for campaigns and their audience segments. Each
 * method takes a typed request from the core campaign network package and delivers a nullable
 * response to onResult, so callers must handle a null result.
 */
package com.seldaro.commerce.feature.campaign.network

import com.seldaro.core.feature.campaign.network.CreateCampaignRequest
import com.seldaro.core.feature.campaign.network.CreateCampaignResponse
import com.seldaro.core.feature.campaign.network.CreateSegmentRequest
import com.seldaro.core.feature.campaign.network.CreateSegmentResponse
import com.seldaro.core.feature.campaign.network.LaunchCampaignRequest
import com.seldaro.core.feature.campaign.network.LaunchCampaignResponse
import com.seldaro.core.feature.campaign.network.RetrieveCampaignRequest
import com.seldaro.core.feature.campaign.network.RetrieveCampaignResponse
import com.seldaro.core.feature.campaign.network.RetrieveSegmentRequest
import com.seldaro.core.feature.campaign.network.RetrieveSegmentResponse
import com.seldaro.core.feature.campaign.network.UpdateCampaignRequest
import com.seldaro.core.feature.campaign.network.UpdateCampaignResponse

interface ICampaignNetwork {
    /**
     * Returns nothing directly; the outcome arrives only through onResult, whose timing and thread
     * depend on the implementation.
     */
    fun create(request: CreateCampaignRequest, onResult: (CreateCampaignResponse?) -> Unit)
    fun update(request: UpdateCampaignRequest, onResult: (UpdateCampaignResponse?) -> Unit)
    fun retrieve(request: RetrieveCampaignRequest, onResult: (RetrieveCampaignResponse?) -> Unit)
    /**
     * Launching is its own request, separate from create and update.
     */
    fun launch(request: LaunchCampaignRequest, onResult: (LaunchCampaignResponse?) -> Unit)
    fun createSegment(request: CreateSegmentRequest, onResult: (CreateSegmentResponse?) -> Unit)
    fun retrieveSegments(request: RetrieveSegmentRequest, onResult: (RetrieveSegmentResponse?) -> Unit)
}
