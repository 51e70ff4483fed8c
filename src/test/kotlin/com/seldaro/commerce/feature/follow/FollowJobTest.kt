/*
 * Tests following between users and stores. FollowNetwork follows, lists both directions, counts,
 * checks and unfollows against the test backend, while FollowRepository's local lists and counters
 * are checked on their own. A second unfollow of the same pair fails with 404 through the Async
 * form and gives the callback form null. The repository test clears the shared repository first,
 * since its state carries over between tests.
 */
package com.seldaro.commerce.feature.follow

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.awaitCallback
import com.seldaro.commerce.feature.follow.network.FollowNetwork
import com.seldaro.commerce.feature.follow.repository.FollowRepository
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.follow.model.Follow
import com.seldaro.core.feature.follow.network.FollowRequest
import com.seldaro.core.feature.follow.network.GetFollowersRequest
import com.seldaro.core.feature.follow.network.GetFollowingRequest
import com.seldaro.core.feature.follow.network.GetStatsRequest
import com.seldaro.core.feature.follow.network.IsFollowingRequest
import com.seldaro.core.feature.follow.network.UnfollowRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class FollowJobTest {
    init { TestStart.ensure() }

    private val network = FollowNetwork.shared()

    @Test
    fun `a follow is made, listed both ways, counted, checked and undone`() = runBlocking {
        // The id of this follow is later expected to be the only one in the user's following list.
        val made = network.followAsync(FollowRequest("f-user", "f-store")).getOrThrow().payload!!
        network.followAsync(FollowRequest("f-user-2", "f-store")).getOrThrow()
        // A store's followers are the followerIds of every follow pointing at it, here both users.
        assertEquals(setOf("f-user", "f-user-2"), network.getFollowersAsync(GetFollowersRequest("f-store")).getOrThrow().payload.map { it.followerId }.toSet())
        assertEquals(listOf(made.id), network.getFollowingAsync(GetFollowingRequest("f-user")).getOrThrow().payload.map { it.id })
        assertEquals(2, network.getStatsAsync(GetStatsRequest("f-store")).getOrThrow().payload.followerCount)
        assertTrue(network.isFollowingAsync(IsFollowingRequest("f-user", "f-store")).getOrThrow().payload)

        network.unfollowAsync(UnfollowRequest("f-user", "f-store")).getOrThrow()
        assertFalse(network.isFollowingAsync(IsFollowingRequest("f-user", "f-store")).getOrThrow().payload)
        // The pair is already unfollowed, so the backend answers 404.
        val again = network.unfollowAsync(UnfollowRequest("f-user", "f-store")).exceptionOrNull()
        assertEquals(404, assertIs<ApiError.Server>(again).status)
        assertNull(awaitCallback { network.unfollow(UnfollowRequest("f-user", "f-store"), it) })
    }

    @Test
    fun `the repository drops followers by follower and following by object, and never counts below zero`() {
        // The repository is a shared instance, so clear() removes state left by other tests.
        val repository = FollowRepository.shared().apply { clear() }
        // Arguments are id, followerId and the followed id; the copy below changes only id and
        // followerId.
        val follow = Follow("1", "u-1", "s-1")
        repository.addFollower(follow)
        repository.addFollower(follow.copy(id = "2", followerId = "u-2"))
        repository.addFollowing(follow)
        // removeFollower matches on followerId, so passing the followed id s-1 removes nothing and
        // both followers stay.
        repository.removeFollower("s-1")
        assertEquals(2, repository.followersList.value.size)
        repository.removeFollower("u-1")
        assertEquals(listOf("u-2"), repository.followersList.value.map { it.followerId })
        // removeFollowing matches on the followed id, so s-1 empties the following list.
        repository.removeFollowing("s-1")
        assertTrue(repository.followingList.value.isEmpty())

        repository.incrementFollowerCount()
        repository.decrementFollowerCount()
        // One increment and two decrements would give -1, but the count stops at zero.
        repository.decrementFollowerCount()
        assertEquals(0, repository.stats.value.followerCount)
    }
}
