/*
 * Request and response bodies for campaign and customer segment calls. Creation takes a status
 * string. Launch names a campaign by its id within a business. Responses share a status, message
 * and payload shape, and a list payload is null rather than empty when absent.
 */
package com.seldaro.core.feature.campaign.network

import com.seldaro.core.feature.campaign.model.Campaign
import com.seldaro.core.feature.campaign.model.CustomerSegment
import kotlinx.serialization.Serializable

/**
 * Has no counter fields; among these requests, only UpdateCampaignRequest sets them.
 */
@Serializable
data class CreateCampaignRequest(
    val businessId: String = "",
    val name: String = "",
    val segmentId: String = "",
    val status: String = "",
)

@Serializable
data class CreateCampaignResponse(val status: String = "", val message: String = "", val payload: Campaign? = null)

/** Fields left null are not sent, so the backend keeps their stored values. */
@Serializable
data class UpdateCampaignRequest(
    val id: String = "",
    val businessId: String = "",
    val status: String? = null,
    val sentCount: Int? = null,
    val openedCount: Int? = null,
    val clickedCount: Int? = null,
    val convertedCount: Int? = null,
)

@Serializable
data class UpdateCampaignResponse(val status: String = "", val message: String = "", val payload: Campaign? = null)

@Serializable
data class RetrieveCampaignRequest(val businessId: String = "")

@Serializable
data class RetrieveCampaignResponse(val status: String = "", val message: String = "", val payload: List<Campaign>? = null)

/**
 * Names the campaign by id and its business, and sends nothing else.
 */
@Serializable
data class LaunchCampaignRequest(val id: String = "", val businessId: String = "")

@Serializable
data class LaunchCampaignResponse(val status: String = "", val message: String = "", val payload: Campaign? = null)

/**
 * A segment is created from a name only; which customers belong to it is not part of this body.
 */
@Serializable
data class CreateSegmentRequest(val businessId: String = "", val name: String = "")

@Serializable
data class CreateSegmentResponse(val status: String = "", val message: String = "", val payload: CustomerSegment? = null)

@Serializable
data class RetrieveSegmentRequest(val businessId: String = "")

/**
 * payload is null, not an empty list, when the body has no list.
 */
@Serializable
data class RetrieveSegmentResponse(val status: String = "", val message: String = "", val payload: List<CustomerSegment>? = null)
