package com.seldaro.example.start

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.feature.offerBanner.viewModel.OfferBannerViewModel
import com.seldaro.commerce.feature.rating.handler.RatingHandler
import com.seldaro.commerce.feature.rating.network.RatingNetwork
import com.seldaro.commerce.feature.rating.repository.RatingRepository
import com.seldaro.core.feature.rating.network.CreateRatingRequest
import com.seldaro.core.feature.rating.network.DeleteRatingRequest
import com.seldaro.core.feature.rating.network.GetRatingSummaryRequest
import com.seldaro.core.feature.rating.network.RetrieveRatingRequest
import com.seldaro.core.feature.rating.network.UpdateRatingRequest
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Stores a record in the backend stand-in, for data no job of the library creates. */
private suspend fun seed(path: String, op: String, vararg fields: Pair<String, Any>) {
    val body = JsonObject(fields.associate { (k, v) -> k to if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString()) })
    seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(path, op)) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }
}

/** A short run of group I's jobs against the backend stand-in. */
suspend fun runGroupIJobs() {
    val business = BusinessHandler.shared().business.value

    // Offer banners: two stored for the business, retrieved, found and their media loaded.
    seed("/api/store/offer_banner/", "CREATE_OFFER_BANNER", "id" to "banner-1", "uniqueId" to 101, "businessId" to business.id, "fileUrl" to "https://cdn.example/summer.png")
    seed("/api/store/offer_banner/", "CREATE_OFFER_BANNER", "id" to "banner-2", "uniqueId" to 102, "businessId" to business.id, "fileUrl" to "https://cdn.example/winter.png")
    val banners = OfferBannerViewModel(business = business)
    banners.loadMedia("banner-2")
    delay(300)
    println("I banner media before retrieve: ${banners.mediaFile.value}")
    banners.retrieve()
    delay(300)
    println("I banners: ${banners.allData.value}")
    println("I banner find 102: ${banners.find("102")}, find banner-1: ${banners.find("banner-1")}, find unknown: '${banners.find("x")}'")

    // Ratings: three for a product, one changed and one removed, fetched, found by id, summed up.
    val ratings = RatingNetwork.shared()
    val made = listOf(5, 2, 4).map { stars ->
        ratings.createAsync(CreateRatingRequest(business.id, "product-1", "customer-$stars", stars)).getOrThrow().payload!!
    }
    ratings.updateAsync(UpdateRatingRequest(made[1].id, business.id, 3)).getOrThrow()
    ratings.deleteAsync(DeleteRatingRequest(made[2].id, business.id)).getOrThrow()
    RatingRepository.shared().emitAllRatings(ratings.retrieveAsync(RetrieveRatingRequest(business.id, "product-1")).getOrThrow().payload.orEmpty())
    println("I ratings: ${RatingHandler.shared().allRatings.value}")
    println("I rating find ${made[1].id}: ${RatingHandler.shared().findById(made[1].id)}, find removed: ${RatingHandler.shared().findById(made[2].id)}")
    println("I rating summary: ${ratings.getSummaryAsync(GetRatingSummaryRequest(business.id, "product-1")).getOrThrow().payload}")
    println("I rating delete again: ${ratings.deleteAsync(DeleteRatingRequest(made[2].id, business.id)).exceptionOrNull()}")
}
