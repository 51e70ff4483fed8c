/*
 * Declares the follow operations: two that change state (follow and unfollow) and four read calls
 * for followers, following, stats and a single follow check. Each call takes its own core-module
 * request and response pair and hands the result to a callback.
 */
package com.seldaro.commerce.feature.follow.network

import com.seldaro.core.feature.follow.network.FollowRequest
import com.seldaro.core.feature.follow.network.FollowResponse
import com.seldaro.core.feature.follow.network.GetFollowersRequest
import com.seldaro.core.feature.follow.network.GetFollowersResponse
import com.seldaro.core.feature.follow.network.GetFollowingRequest
import com.seldaro.core.feature.follow.network.GetFollowingResponse
import com.seldaro.core.feature.follow.network.GetStatsRequest
import com.seldaro.core.feature.follow.network.GetStatsResponse
import com.seldaro.core.feature.follow.network.IsFollowingRequest
import com.seldaro.core.feature.follow.network.IsFollowingResponse
import com.seldaro.core.feature.follow.network.UnfollowRequest
import com.seldaro.core.feature.follow.network.UnfollowResponse

/** Each call hands its outcome to onResult, or null on failure. */
interface IFollowNetwork {
    fun follow(request: FollowRequest, onResult: (FollowResponse?) -> Unit)
    /**
     * unfollow is follow's counterpart but has its own response type rather than sharing
     * FollowResponse.
     */
    fun unfollow(request: UnfollowRequest, onResult: (UnfollowResponse?) -> Unit)
    fun getFollowers(request: GetFollowersRequest, onResult: (GetFollowersResponse?) -> Unit)
    fun getFollowing(request: GetFollowingRequest, onResult: (GetFollowingResponse?) -> Unit)
    fun getStats(request: GetStatsRequest, onResult: (GetStatsResponse?) -> Unit)
    fun isFollowing(request: IsFollowingRequest, onResult: (IsFollowingResponse?) -> Unit)
}
