/*
 * A marketing campaign aimed at one customer segment, with counters for each stage it tracks.
 */
package com.seldaro.core.feature.campaign.model

import kotlinx.serialization.Serializable

@Serializable
data class Campaign(
    val id: String = "",
    val businessId: String = "",
    val name: String = "",
    val segmentId: String = "",
    val status: String = "",
    val sentCount: Int = 0,
    val openedCount: Int = 0,
    val clickedCount: Int = 0,
    val convertedCount: Int = 0,
)

/**
 * The group that a campaign's segmentId points to.
 */
@Serializable
data class CustomerSegment(
    val id: String = "",
    val businessId: String = "",
    val name: String = "",
)
