package com.seldaro.core.feature.follow.model

import kotlinx.serialization.Serializable

/** A follower following a feature object (a store, a business, a user). */
@Serializable
data class Follow(val id: String = "", val followerId: String = "", val featureObjectId: String = "")

@Serializable
data class FollowStats(val followerCount: Int = 0, val followingCount: Int = 0)
