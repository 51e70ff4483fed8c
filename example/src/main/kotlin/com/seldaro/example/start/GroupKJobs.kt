package com.seldaro.example.start

import com.seldaro.commerce.feature.address.handler.AddressHandler
import com.seldaro.commerce.feature.address.viewModel.AddressViewModel
import com.seldaro.commerce.feature.favorite.viewModel.FavoriteViewModel
import com.seldaro.commerce.feature.follow.network.FollowNetwork
import com.seldaro.commerce.feature.follow.repository.FollowRepository
import com.seldaro.commerce.feature.platform.handler.PlatformHandler
import com.seldaro.commerce.feature.storehours.handler.SpecialHoursHandler
import com.seldaro.commerce.feature.storehours.handler.StoreAvailabilityChecker
import com.seldaro.commerce.feature.storehours.handler.StoreHolidayHandler
import com.seldaro.commerce.feature.storehours.handler.StoreHoursHandler
import com.seldaro.commerce.feature.storefront.handler.StorefrontHandler
import com.seldaro.commerce.feature.wishlist.viewModel.WishlistViewModel
import com.seldaro.core.feature.storehours.model.DaySchedule
import com.seldaro.core.feature.storehours.network.CreateSpecialHoursRequest
import com.seldaro.core.feature.storehours.network.CreateStoreHolidayRequest
import com.seldaro.core.feature.storehours.network.CreateStoreHoursRequest
import com.seldaro.core.feature.storehours.network.UpdateSpecialHoursRequest
import com.seldaro.core.feature.storehours.network.UpdateStoreHolidayRequest
import com.seldaro.core.feature.storehours.network.UpdateStoreHoursRequest
import java.time.LocalDate
import java.time.ZoneOffset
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
private suspend fun storeInput(path: String, json: String): String =
    seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(path, "create")) {
        contentType(ContentType.Application.Json)
        setBody(json)
    }.bodyAsText()

/** A short run of the store-setup jobs (group K), from the classes Koin holds. */
suspend fun runGroupKJobs() {
    println("== store setup (group K)")
    platformsJob()
    storeConfigJob()
    favouritesJob()
    followsJob()
    wishlistsJob()
    storeHoursJob()
    storefrontJob()
    addressJob()
}

private suspend fun platformsJob() {
    storeInput("/api/platform/", """{"id":"web","name":"Web shop"}""")
    storeInput("/api/platform/", """{"id":"pos","name":"Point of sale"}""")
    val platforms = PlatformHandler.shared()
    platforms.fetchAll()
    delay(300)
    println("platforms: ${platforms.getRepository().platforms.value}")
    platforms.findById("pos")
    delay(300)
    println("platform pos: ${platforms.getRepository().selectedPlatform.value}")
}

private suspend fun storeConfigJob() {
    storeInput("/api/store/config/delivery-types/", """{"id":"pickup","name":"Store pickup"}""")
    storeInput("/api/store/config/payment-methods/", """{"id":"cash","name":"Cash"}""")
    storeInput("/api/store/config/payment-gateways/", """{"id":"stripe","name":"Stripe"}""")
    val config = StoreConfigHandler.shared()
    config.fetchDeliveryTypes()
    config.fetchPaymentMethods()
    config.fetchPaymentGateways()
    delay(300)
    println("delivery types: ${config.repository.deliveryTypes.value}")
    println("payment methods: ${config.repository.paymentMethods.value}")
    println("payment gateways: ${config.repository.paymentGateways.value}")
}

private suspend fun favouritesJob() {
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
}

private suspend fun followsJob() {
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
}

private suspend fun wishlistsJob() {
    val businessId = BusinessHandler.shared().getMyBusinessId()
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

private suspend fun storeHoursJob() {
    val businessId = BusinessHandler.shared().getMyBusinessId()
    // Store hours: open every day, then a holiday today, then a special period closed today.
    val today = LocalDate.now(ZoneOffset.UTC)
    val weekday = today.dayOfWeek.value % 7
    val allDay = (0..6).map { DaySchedule(it, isOpen = true, openTime = "00:00", closeTime = "23:59") }
    val hours = StoreHoursHandler.shared()
    hours.createConfig(CreateStoreHoursRequest(businessId, "store-1", timezone = "UTC", schedule = allDay))
    delay(300)
    hours.fetchConfig(businessId, "store-1")
    delay(300)
    println("store hours: ${hours.repository.config.value}")
    val checker = StoreAvailabilityChecker.shared()
    val config = hours.repository.config.value!!
    println("open now: ${checker.check(config)}")
    hours.updateConfig(UpdateStoreHoursRequest(config.id, businessId, closedMessage = "Back soon", isTemporarilyClosed = true))
    delay(300)
    println("after update: ${checker.check(hours.repository.config.value!!)}")
    hours.updateConfig(UpdateStoreHoursRequest(config.id, businessId, isTemporarilyClosed = false))
    delay(300)

    val holidays = StoreHolidayHandler.shared()
    holidays.createHoliday(CreateStoreHolidayRequest(businessId, "store-1", "Founders day", today.toString(), isClosed = true))
    delay(300)
    holidays.fetchHolidays(businessId, "store-1")
    delay(300)
    println("holidays: ${holidays.repository.holidays.value}")
    println("with holiday: ${checker.check(hours.repository.config.value!!, holidays.repository.holidays.value)}")
    val holiday = holidays.repository.holidays.value.first()
    holidays.updateHoliday(UpdateStoreHolidayRequest(holiday.id, businessId, isClosed = false, specialHours = DaySchedule(weekday, true, "00:00", "00:01")))
    delay(300)
    println("holiday with short hours: ${checker.check(hours.repository.config.value!!, holidays.repository.holidays.value)}")
    holidays.deleteHoliday(holiday.id, businessId)
    delay(300)
    println("holidays after delete: ${holidays.repository.holidays.value}")

    val special = SpecialHoursHandler.shared()
    special.createSpecialHours(CreateSpecialHoursRequest(businessId, "store-1", "Stocktake", today.toString(), today.plusDays(2).toString(), schedule = listOf(DaySchedule(weekday, isOpen = false))))
    delay(300)
    special.fetchSpecialHours(businessId, "store-1")
    delay(300)
    val periods = special.getRepository().specialHours.value
    println("special hours: $periods")
    println("with special hours: ${checker.check(hours.repository.config.value!!, specialHours = periods)}")
    special.updateSpecialHours(UpdateSpecialHoursRequest(periods.first().id, businessId, isActive = false))
    delay(300)
    println("special hours inactive: ${checker.check(hours.repository.config.value!!, specialHours = special.getRepository().specialHours.value)}")
    special.deleteSpecialHours(periods.first().id, businessId)
    delay(300)
    println("special hours after delete: ${special.getRepository().specialHours.value}")
}

private suspend fun storefrontJob() {
    val businessId = BusinessHandler.shared().getMyBusinessId()
    storeInput("/api/public/storefront/stores/", """{"id":"s-1","name":"Corner shop","businessId":"$businessId","featured":true}""")
    storeInput("/api/public/storefront/stores/", """{"id":"s-2","name":"Market hall","businessId":"$businessId"}""")
    storeInput("/api/public/storefront/products/", """{"id":"sp-1","name":"Green tea","description":"Loose leaf","price":4.5,"salePrice":3.99,"storeId":"s-1","featured":true}""")
    storeInput("/api/public/storefront/products/", """{"id":"sp-2","name":"Teapot","description":"Cast iron","price":30,"storeId":"s-2"}""")
    storeInput("/api/public/storefront/categories/", """{"id":"c-1","name":"Tea","businessId":"$businessId"}""")
    val storefront = StorefrontHandler.shared()
    val shown = storefront.repository
    storefront.fetchStores(); delay(300)
    println("stores: ${shown.stores.value}")
    storefront.fetchStoreDetail("s-1"); delay(300)
    println("store s-1: ${shown.selectedStore.value}")
    storefront.fetchStoreProducts("s-1"); delay(300)
    println("products of s-1: ${shown.products.value}")
    storefront.fetchProductDetail("sp-2"); delay(300)
    println("product sp-2: ${shown.selectedProduct.value}")
    storefront.fetchCategories(businessId); delay(300)
    println("categories: ${shown.categories.value}")
    storefront.searchProducts("tea"); delay(300)
    println("search 'tea': ${shown.searchResults.value.map { it.name }}")
    storefront.fetchFeatured(); delay(300)
    println("featured: ${shown.featured.value}")
    storefront.fetchProductDetail("no-such-product"); delay(300)
    println("unknown product: ${shown.selectedProduct.value}")
}

private suspend fun addressJob() {
    storeInput("/api/address/pincode/", """{"zipCode":"560001","area":"MG Road","city":"Bengaluru","state":"Karnataka"}""")
    storeInput("/api/address/pincode/", """{"zipCode":"560002","area":"Shivajinagar","city":"Bengaluru","state":"Karnataka"}""")
    val addresses = AddressViewModel()
    val rules = AddressHandler.shared()
    suspend fun settle() = delay(100)
    addresses.setHouseNumberForNewAddress("12B"); settle()
    addresses.setAreaForNewAddress("MG Road"); settle()
    addresses.setLandmarkForNewAddress("Near the metro"); settle()
    addresses.setPinCodeForNewAddress("56a"); settle()
    addresses.setPinCodeForNewAddress("560001"); settle()
    addresses.setCityForNewAddress("Bengaluru"); settle()
    addresses.setStateForNewAddress("Karnataka"); settle()
    addresses.setMobileForNewAddress("9800000000"); settle()
    addresses.setDialCodeForNewAddress("+91"); settle()
    println("new address: ${addresses.newAddress.value}, valid: ${rules.isAddressValid(addresses.newAddress.value)}")
    println("create: ${awaitCallback<Boolean> { addresses.create(it) }}"); settle()
    println("one line: ${rules.formatAddressOneLine(addresses.allAddress.value.firstOrNull())}")
    println("zip codes for 5600: ${awaitCallback<List<Any>> { done -> addresses.findZipCode("5600") { done(it) } }}")
    val fresh = AddressViewModel()
    awaitCallback<Unit> { done -> fresh.retrieve { done(Unit) } }; settle()
    println("retrieved for the user: ${fresh.allAddress.value.map { it.id to it.house }}")
    val created = fresh.allAddress.value.first()
    fresh.setEditAddress(created); settle()
    fresh.setHouseNumberEditAddress("14"); settle()
    fresh.setStatePrimaryEditAddress(true); settle()
    fresh.update(); delay(300)
    println("after update: ${fresh.allAddress.value.map { it.house to it.isPrimary }}")
    fresh.setPrimaryAddressForCustomer(); settle()
    println("primary for customer: ${rules.getPrimaryAddressForCustomer()?.house}, view model: ${fresh.primaryAddress.value.house}")
    awaitCallback<Unit> { done -> fresh.setPrimaryAddress(fresh.allAddress.value.first()) { done(Unit) } }
    println("primary loaded back: ${awaitCallback<Any?> { done -> AddressViewModel().loadPrimaryAddress { done(it?.house) } }}")
    fresh.setCityForNewAddress("Mysuru"); settle()
    fresh.setPinCodeForNewAddress("570001"); settle()
    fresh.createBusinessAddress(); delay(300)
    awaitCallback<Unit> { done -> fresh.retrieveBusinessAddress(BusinessHandler.shared().getMyBusinessId()) { done(Unit) } }; settle()
    println("business addresses: ${fresh.allAddress.value.map { it.businessId to it.city }}")
    println("delete: ${awaitCallback<Boolean> { fresh.delete(created.id, it) }}"); settle()
    println("left: ${fresh.allAddress.value.map { it.id }}")
}
