/*
 * Holds follow state as four observable flows: followers, followed entries, counts and a following
 * flag. Callers either replace a whole value or use helpers that build a new list or stats object
 * from the current one and assign it, so collectors of the read-only flows see every change.
 * clear() resets all four to their starting values.
 */
package com.seldaro.commerce.feature.follow.repository

import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.follow.model.Follow
import com.seldaro.core.feature.follow.model.FollowStats
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

/**
 * Repository to store follow/follower data.
 */
class FollowRepository {
    companion object {
        /**
         * Returns whatever instance the Koin container is set up to provide for this type.
         */
        fun shared(): FollowRepository = KoinPlatform.getKoin().get()
    }

    private val _followersList = MutableStateFlow<List<Follow>>(emptyList())
    val followersList: StateFlow<List<Follow>> = _followersList

    private val _followingList = MutableStateFlow<List<Follow>>(emptyList())
    val followingList: StateFlow<List<Follow>> = _followingList

    private val _stats = MutableStateFlow(FollowStats())
    val stats: StateFlow<FollowStats> = _stats

    private val _isFollowing = MutableStateFlow(false)
    val isFollowing: StateFlow<Boolean> = _isFollowing

    // Update methods
    fun updateFollowersList(followers: List<Follow>) {
        _followersList.value = followers
    }

    fun updateFollowingList(following: List<Follow>) {
        _followingList.value = following
    }

    fun updateStats(newStats: FollowStats) {
        _stats.value = newStats
    }

    fun updateIsFollowing(following: Boolean) {
        _isFollowing.value = following
    }

    fun addFollower(follow: Follow) {
        // There is no duplicate check, so adding the same follow twice leaves two entries.
        _followersList.value = _followersList.value + follow
    }

    fun removeFollower(followerId: String) {
        val currentList = _followersList.value.toMutableList()
        // Followers match on followerId, while removeFollowing matches on featureObjectId. Every
        // matching entry is dropped, and an unknown id leaves the list as it was.
        currentList.removeAll { it.followerId == followerId }
        _followersList.value = currentList
    }

    fun addFollowing(follow: Follow) {
        _followingList.value = _followingList.value + follow
    }

    fun removeFollowing(followingId: String) {
        val currentList = _followingList.value.toMutableList()
        currentList.removeAll { it.featureObjectId == followingId }
        _followingList.value = currentList
    }

    fun incrementFollowerCount() {
        // The copy goes through preserveBase with the previous stats before it is assigned.
        _stats.value = _stats.value.copy(followerCount = _stats.value.followerCount + 1).preserveBase(_stats.value)
    }

    fun decrementFollowerCount() {
        // Clamped so that a count of 0 stays 0 rather than becoming -1.
        _stats.value = _stats.value.copy(followerCount = maxOf(0, _stats.value.followerCount - 1)).preserveBase(_stats.value)
    }

    fun clear() {
        _followersList.value = emptyList()
        _followingList.value = emptyList()
        _stats.value = FollowStats()
        _isFollowing.value = false
    }
}
