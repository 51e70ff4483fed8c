package com.seldaro.example.start

import com.seldaro.commerce.feature.favorite.viewModel.FavoriteViewModel
import com.seldaro.commerce.feature.follow.network.FollowNetwork
import com.seldaro.commerce.feature.follow.repository.FollowRepository
import com.seldaro.commerce.feature.platform.handler.PlatformHandler
import com.seldaro.commerce.feature.wishlist.viewModel.WishlistViewModel
import com.seldaro.core.feature.follow.network.FollowRequest
import com.seldaro.core.feature.follow.network.GetFollowersRequest
import com.seldaro.core.feature.follow.network.GetStatsRequest
import com.seldaro.core.feature.follow.network.IsFollowingRequest
import com.seldaro.core.feature.follow.network.UnfollowRequest
import com.seldaro.commerce.feature.storeconfig.handler.StoreConfigHandler
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import com.seldaro.example.awaitCallback
import kotlinx.coroutines.delay

/** Stores a record on the backend through its generic create op (input for read-only features). */
suspend fun seedRecord(path: String, json: String): String =
    seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(path, "create")) {
        contentType(ContentType.Application.Json)
        setBody(json)
    }.bodyAsText()

/** A short run of the store-setup jobs (group K), from the classes Koin holds. */
suspend fun runGroupKJobs() {
    println("== store setup (group K)")
    seedRecord("/api/platform/", """{"id":"web","name":"Web shop"}""")
    seedRecord("/api/platform/", """{"id":"pos","name":"Point of sale"}""")
    val platforms = PlatformHandler.shared()
    platforms.fetchAll()
    delay(300)
    println("platforms: ${platforms.getRepository().platforms.value}")
    platforms.findById("pos")
    delay(300)
    println("platform pos: ${platforms.getRepository().selectedPlatform.value}")

    seedRecord("/api/store/config/delivery-types/", """{"id":"pickup","name":"Store pickup"}""")
    seedRecord("/api/store/config/payment-methods/", """{"id":"cash","name":"Cash"}""")
    seedRecord("/api/store/config/payment-gateways/", """{"id":"stripe","name":"Stripe"}""")
    val config = StoreConfigHandler.shared()
    config.fetchDeliveryTypes()
    config.fetchPaymentMethods()
    config.fetchPaymentGateways()
    delay(300)
    println("delivery types: ${config.repository.deliveryTypes.value}")
    println("payment methods: ${config.repository.paymentMethods.value}")
    println("payment gateways: ${config.repository.paymentGateways.value}")

    val businessId = BusinessHandler.shared().getMyBusinessId()
    val favorites = FavoriteViewModel("user-1")
    println("favourite add: ${awaitCallback<String> { done -> favorites.addFavorite("p-1", businessId, "Kettle", productPrice = 24.5, onSuccess = { done("ok") }, onError = done) }}")
    println("favourite add: ${awaitCallback<String> { done -> favorites.addFavorite("p-2", businessId, "Teapot", onSuccess = { done("ok") }, onError = done) }}")
    println("is p-1 favourite: ${favorites.isFavorite("p-1")}")
    val reloaded = FavoriteViewModel("user-1")
    reloaded.loadFavorites(businessId)
    delay(300)
    println("favourites loaded: ${reloaded.favorites.value}")
    val kettle = reloaded.favorites.value.first { it.productId == "p-1" }
    println("favourite remove: ${awaitCallback<String> { done -> reloaded.removeFavorite(kettle.id, onSuccess = { done("ok") }, onError = done) }}")
    println("is p-1 favourite: ${reloaded.isFavorite("p-1")}, left: ${reloaded.favorites.value}")
    println("favourite remove again: ${awaitCallback<String> { done -> reloaded.removeFavorite(kettle.id, onSuccess = { done("ok") }, onError = done) }}")

    // Follows: the network answers, the app keeps what came back in the repository.
    val follow = FollowNetwork.shared()
    val followers = FollowRepository.shared()
    for (user in listOf("user-1", "user-2")) {
        follow.followAsync(FollowRequest(user, "store-1")).getOrNull()?.payload?.let {
            followers.addFollower(it); followers.incrementFollowerCount()
        }
    }
    println("followers kept: ${followers.followersList.value}, count ${followers.stats.value.followerCount}")
    println("followers fetched: ${follow.getFollowersAsync(GetFollowersRequest("store-1")).getOrNull()?.payload}")
    println("unfollow user-2: ${follow.unfollowAsync(UnfollowRequest("user-2", "store-1")).map { it.status }}")
    followers.removeFollower("user-2"); followers.decrementFollowerCount()
    println("followers kept: ${followers.followersList.value}, count ${followers.stats.value.followerCount}")
    println("stats store-1: ${follow.getStatsAsync(GetStatsRequest("store-1")).getOrNull()?.payload}")
    println("user-2 follows store-1: ${follow.isFollowingAsync(IsFollowingRequest("user-2", "store-1")).getOrNull()?.payload}")
    println("unfollow again: ${follow.unfollowAsync(UnfollowRequest("user-2", "store-1")).exceptionOrNull()}")

    val wishlists = WishlistViewModel("user-1")
    val gifts = awaitCallback<Any> { done -> wishlists.createWishlist(businessId, "Gifts", onSuccess = done, onError = done) }
    println("wishlist created: $gifts")
    val giftsId = wishlists.wishlists.value.first().id
    wishlists.selectWishlist(wishlists.wishlists.value.first())
    println("item add: ${awaitCallback<String> { done -> wishlists.addItem(giftsId, "p-1", "Kettle", price = 24.5, onSuccess = { done("ok") }, onError = done) }}")
    println("item add: ${awaitCallback<String> { done -> wishlists.addItem(giftsId, "p-2", "Teapot", price = 12.0, onSuccess = { done("ok") }, onError = done) }}")
    println("p-1 in wishlist: ${wishlists.isInWishlist(giftsId, "p-1")}")
    println("item remove: ${awaitCallback<String> { done -> wishlists.removeItem(giftsId, "p-1", onSuccess = { done("ok") }, onError = done) }}")
    println("p-1 in wishlist: ${wishlists.isInWishlist(giftsId, "p-1")}, selected: ${wishlists.selectedWishlist.value}")
    println("rename: ${awaitCallback<String> { done -> wishlists.updateWishlist(giftsId, name = "Birthday", onSuccess = { done("ok") }, onError = done) }}")
    val reloadedLists = WishlistViewModel("user-1")
    reloadedLists.loadWishlists(businessId)
    delay(300)
    println("wishlists loaded: ${reloadedLists.wishlists.value}")
    println("delete: ${awaitCallback<String> { done -> wishlists.deleteWishlist(giftsId, onSuccess = { done("ok") }, onError = done) }}")
    println("left: ${wishlists.wishlists.value}, selected: ${wishlists.selectedWishlist.value}")
    println("item add to deleted: ${awaitCallback<String> { done -> wishlists.addItem(giftsId, "p-3", onSuccess = { done("ok") }, onError = done) }}")
}
