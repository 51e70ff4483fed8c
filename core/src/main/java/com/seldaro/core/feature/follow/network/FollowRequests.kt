/*
 * Request and reply pairs for following: follow, unfollow, followers, following, counts and a
 * yes-or-no check. Missing payloads decode to their defaults: an empty list, zero counts, or
 * false. A missing answer therefore looks like "not following" or "no followers".
 */
package com.seldaro.core.feature.follow.network

import com.seldaro.core.feature.follow.model.Follow
import com.seldaro.core.feature.follow.model.FollowStats
import kotlinx.serialization.Serializable

@Serializable
data class FollowRequest(val followerId: String = "", val featureObjectId: String = "")

@Serializable
data class FollowResponse(val status: String = "", val message: String = "", val payload: Follow? = null)

/**
 * Takes the same two ids as FollowRequest.
 */
@Serializable
data class UnfollowRequest(val followerId: String = "", val featureObjectId: String = "")

/**
 * Carries no payload, only status and message.
 */
@Serializable
data class UnfollowResponse(val status: String = "", val message: String = "")

@Serializable
data class GetFollowersRequest(val featureObjectId: String = "")

@Serializable
data class GetFollowersResponse(val status: String = "", val message: String = "", val payload: List<Follow> = emptyList())

@Serializable
data class GetFollowingRequest(val followerId: String = "")

@Serializable
data class GetFollowingResponse(val status: String = "", val message: String = "", val payload: List<Follow> = emptyList())

@Serializable
data class GetStatsRequest(val featureObjectId: String = "")

/**
 * payload is non-null and defaults to FollowStats(), whose counts are both 0.
 */
@Serializable
data class GetStatsResponse(val status: String = "", val message: String = "", val payload: FollowStats = FollowStats())

@Serializable
data class IsFollowingRequest(val followerId: String = "", val featureObjectId: String = "")

/**
 * payload is a plain Boolean that defaults to false.
 */
@Serializable
data class IsFollowingResponse(val status: String = "", val message: String = "", val payload: Boolean = false)
