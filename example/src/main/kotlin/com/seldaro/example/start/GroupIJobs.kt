package com.seldaro.example.start

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.feature.campaign.handler.CampaignHandler
import com.seldaro.commerce.feature.campaign.network.CampaignNetwork
import com.seldaro.commerce.feature.offerBanner.viewModel.OfferBannerViewModel
import com.seldaro.commerce.feature.referral.handler.ReferralHandler
import com.seldaro.commerce.feature.referral.network.ReferralNetwork
import com.seldaro.core.feature.campaign.network.CreateCampaignRequest
import com.seldaro.core.feature.campaign.network.CreateSegmentRequest
import com.seldaro.core.feature.campaign.network.LaunchCampaignRequest
import com.seldaro.core.feature.campaign.network.RetrieveCampaignRequest
import com.seldaro.core.feature.campaign.network.RetrieveSegmentRequest
import com.seldaro.core.feature.campaign.network.UpdateCampaignRequest
import com.seldaro.core.feature.referral.network.ApplyReferralCodeRequest
import com.seldaro.core.feature.referral.network.CompleteReferralRequest
import com.seldaro.core.feature.referral.network.CreateReferralProgramRequest
import com.seldaro.core.feature.referral.network.CreateReferralRequest
import com.seldaro.core.feature.referral.network.RetrieveReferralProgramRequest
import com.seldaro.core.feature.referral.network.RetrieveReferralRequest
import com.seldaro.core.feature.referral.network.UpdateReferralProgramRequest
import com.seldaro.commerce.feature.pricing.calculator.handler.PriceCalculatorHandler
import com.seldaro.commerce.feature.pricing.customergroup.handler.CustomerGroupHandler
import com.seldaro.commerce.feature.pricing.schedule.handler.PriceScheduleHandler
import com.seldaro.commerce.feature.pricing.schedule.network.PriceScheduleNetwork
import com.seldaro.commerce.feature.pricing.tier.handler.PriceTierHandler
import com.seldaro.commerce.feature.promotion.handler.PromotionHandler
import com.seldaro.commerce.feature.rating.handler.RatingHandler
import com.seldaro.core.feature.promotion.network.CreatePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.CreatePromoBannerRequest
import com.seldaro.core.feature.promotion.network.UpdatePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.UpdatePromoBannerRequest
import com.seldaro.core.feature.pricing.model.PriceCalculationRequest
import com.seldaro.core.feature.pricing.network.CreateCustomerGroupRequest
import com.seldaro.core.feature.pricing.network.CreatePriceScheduleRequest
import com.seldaro.core.feature.pricing.network.CreatePriceTierRequest
import com.seldaro.core.feature.pricing.network.UpdateCustomerGroupRequest
import com.seldaro.core.feature.pricing.network.UpdatePriceScheduleRequest
import com.seldaro.core.feature.pricing.network.UpdatePriceTierRequest
import kotlinx.coroutines.withTimeoutOrNull
import com.seldaro.commerce.feature.rating.network.RatingNetwork
import com.seldaro.commerce.feature.rating.repository.RatingRepository
import com.seldaro.core.feature.rating.network.CreateRatingRequest
import com.seldaro.core.feature.rating.network.DeleteRatingRequest
import com.seldaro.core.feature.rating.network.GetRatingSummaryRequest
import com.seldaro.core.feature.rating.network.RetrieveRatingRequest
import com.seldaro.core.feature.rating.network.UpdateRatingRequest
import com.seldaro.commerce.feature.recommendation.handler.RecommendationHandler
import com.seldaro.commerce.feature.recommendation.network.RecommendationNetwork
import com.seldaro.commerce.feature.recommendation.repository.RecommendationRepository
import com.seldaro.commerce.feature.review.handler.ProductReviewHandler
import com.seldaro.commerce.feature.review.network.ProductReviewNetwork
import com.seldaro.commerce.feature.review.repository.ProductReviewRepository
import com.seldaro.core.feature.recommendation.network.CreateRecommendationConfigRequest
import com.seldaro.core.feature.recommendation.network.GetRecommendationsForProductRequest
import com.seldaro.core.feature.recommendation.network.GetRecommendationsForUserRequest
import com.seldaro.core.feature.recommendation.network.GetTrendingRequest
import com.seldaro.core.feature.recommendation.network.RetrieveRecommendationConfigRequest
import com.seldaro.core.feature.recommendation.network.UpdateRecommendationConfigRequest
import com.seldaro.core.feature.review.network.CreateProductReviewRequest
import com.seldaro.core.feature.review.network.GetReviewSummaryRequest
import com.seldaro.core.feature.review.network.ModerateProductReviewRequest
import com.seldaro.core.feature.review.network.RetrieveProductReviewsRequest
import com.seldaro.core.feature.review.network.UpdateProductReviewRequest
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

/** Waits (up to 5 s) until [done] holds, for handlers that publish from their own coroutines. */
private suspend fun waitFor(done: () -> Boolean) {
    withTimeoutOrNull(5_000) { while (!done()) delay(20) }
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

    // Reviews: two written for a product, one edited and approved; fetched, found by id, summed up.
    val reviews = ProductReviewNetwork.shared()
    val first = reviews.createAsync(CreateProductReviewRequest(business.id, "product-1", "customer-1", 4, "Sturdy")).getOrThrow().payload!!
    val second = reviews.createAsync(CreateProductReviewRequest(business.id, "product-1", "customer-2", 1, "Broke")).getOrThrow().payload!!
    reviews.updateAsync(UpdateProductReviewRequest(first.id, business.id, 5, "Sturdy and light")).getOrThrow()
    reviews.moderateAsync(ModerateProductReviewRequest(first.id, business.id, "APPROVED")).getOrThrow()
    ProductReviewRepository.shared().emitAllReviews(reviews.retrieveAsync(RetrieveProductReviewsRequest(business.id, "product-1")).getOrThrow().payload.orEmpty())
    println("I reviews: ${ProductReviewHandler.shared().allReviews.value}")
    println("I review find ${first.id}: ${ProductReviewHandler.shared().findById(first.id)}, find ${second.id}: ${ProductReviewHandler.shared().findById(second.id)}")
    println("I review summary: ${reviews.getSummaryAsync(GetReviewSummaryRequest(business.id, "product-1")).getOrThrow().payload}")

    // Recommendations: stored for a product, a user and by score; fetched, found by id; a config.
    seed("/api/recommendation/", "CREATE_RECOMMENDATION", "id" to "rec-1", "businessId" to business.id, "productId" to "product-1", "userId" to "", "recommendedProductId" to "product-2", "score" to 0.9)
    seed("/api/recommendation/", "CREATE_RECOMMENDATION", "id" to "rec-2", "businessId" to business.id, "productId" to "product-1", "userId" to "", "recommendedProductId" to "product-3", "score" to 0.4)
    seed("/api/recommendation/", "CREATE_RECOMMENDATION", "id" to "rec-3", "businessId" to business.id, "productId" to "", "userId" to "customer-1", "recommendedProductId" to "product-4", "score" to 0.7)
    val recommendations = RecommendationNetwork.shared()
    val recommendationRepository = RecommendationRepository.shared()
    recommendationRepository.emitProductRecommendations(recommendations.getForProductAsync(GetRecommendationsForProductRequest(business.id, "product-1")).getOrThrow().payload.orEmpty())
    println("I recommendations for product-1: ${RecommendationHandler.shared().productRecommendations.value.map { it.recommendedProductId }}")
    println("I recommendation find rec-2: ${RecommendationHandler.shared().findRecommendationById("rec-2")}, find rec-3: ${RecommendationHandler.shared().findRecommendationById("rec-3")}")
    println("I recommendations for customer-1: ${recommendations.getForUserAsync(GetRecommendationsForUserRequest(business.id, "customer-1")).getOrThrow().payload?.map { it.recommendedProductId }}")
    recommendationRepository.emitTrending(recommendations.getTrendingAsync(GetTrendingRequest(business.id, 2)).getOrThrow().payload.orEmpty())
    println("I trending (2): ${RecommendationHandler.shared().trending.value.map { it.id to it.score }}")
    val config = recommendations.createConfigAsync(CreateRecommendationConfigRequest(business.id, "SIMILAR", 5)).getOrThrow().payload!!
    recommendations.updateConfigAsync(UpdateRecommendationConfigRequest(config.id, business.id, "BOUGHT_TOGETHER", 8)).getOrThrow()
    recommendationRepository.emitConfigs(recommendations.retrieveConfigAsync(RetrieveRecommendationConfigRequest(business.id)).getOrThrow().payload.orEmpty())
    println("I recommendation configs: ${RecommendationHandler.shared().configs.value}")

    // Campaigns: a segment and a draft campaign, launched where the transition allows it, its
    // counts recorded, then fetched and its open, click and conversion rates computed.
    val campaigns = CampaignNetwork.shared()
    val campaignHandler = CampaignHandler.shared()
    val segment = campaigns.createSegmentAsync(CreateSegmentRequest(business.id, "Repeat buyers")).getOrThrow().payload!!
    campaignHandler.repository.emitAllSegments(campaigns.retrieveSegmentsAsync(RetrieveSegmentRequest(business.id)).getOrThrow().payload.orEmpty())
    println("I segments: ${campaignHandler.repository.allSegments.value}")
    var campaign = campaigns.createAsync(CreateCampaignRequest(business.id, "Summer sale", segment.id, "DRAFT")).getOrThrow().payload!!
    println("I campaign ${campaign.status} -> RUNNING allowed: ${campaignHandler.isValidTransition(campaign.status, "RUNNING")}")
    if (campaignHandler.isValidTransition(campaign.status, "RUNNING")) campaign = campaigns.launchAsync(LaunchCampaignRequest(campaign.id, business.id)).getOrThrow().payload!!
    campaigns.updateAsync(UpdateCampaignRequest(campaign.id, business.id, sentCount = 200, openedCount = 90, clickedCount = 42, convertedCount = 30)).getOrThrow()
    println("I campaign ${campaign.status} -> COMPLETED allowed: ${campaignHandler.isValidTransition(campaign.status, "COMPLETED")}, -> DRAFT allowed: ${campaignHandler.isValidTransition(campaign.status, "DRAFT")}")
    if (campaignHandler.isValidTransition(campaign.status, "COMPLETED")) campaigns.updateAsync(UpdateCampaignRequest(campaign.id, business.id, status = "COMPLETED")).getOrThrow()
    campaignHandler.repository.emitAllCampaigns(campaigns.retrieveAsync(RetrieveCampaignRequest(business.id)).getOrThrow().payload.orEmpty())
    for (c in campaignHandler.repository.allCampaigns.value) {
        println("I campaign ${c.name} (${c.status}): open ${campaignHandler.calculateOpenRate(c.sentCount, c.openedCount)}%, click ${campaignHandler.calculateClickRate(c.sentCount, c.clickedCount)}%, conversion ${campaignHandler.calculateConversionRate(c.sentCount, c.convertedCount)}%")
    }
    println("I campaign COMPLETED -> RUNNING allowed: ${campaignHandler.isValidTransition("COMPLETED", "RUNNING")}, rates of nothing sent: ${campaignHandler.calculateOpenRate(0, 5)}")

    // Referrals: a program with a limit of two per user; codes made until the limit is reached,
    // one applied by a friend and completed, the transitions checked on the way.
    val referrals = ReferralNetwork.shared()
    val referralHandler = ReferralHandler.shared()
    val program = referrals.createProgramAsync(CreateReferralProgramRequest(business.id, "Bring a friend", 50.0, 3)).getOrThrow().payload!!
    referrals.updateProgramAsync(UpdateReferralProgramRequest(program.id, business.id, maxReferralsPerUser = 2)).getOrThrow()
    referralHandler.repository.emitAllPrograms(referrals.retrieveProgramsAsync(RetrieveReferralProgramRequest(business.id)).getOrThrow().payload.orEmpty())
    val limit = referralHandler.repository.allPrograms.value.first().maxReferralsPerUser
    println("I referral programs: ${referralHandler.repository.allPrograms.value}")
    repeat(3) {
        val made = referrals.retrieveReferralsAsync(RetrieveReferralRequest(business.id, "user-1")).getOrThrow().payload.orEmpty().size
        if (referralHandler.hasReachedLimit(made, limit)) {
            println("I referral limit reached at $made of $limit")
        } else {
            val code = referralHandler.generateReferralCode("user-1")
            val created = referrals.createReferralAsync(CreateReferralRequest(business.id, program.id, "user-1", code, "PENDING")).getOrThrow().payload
            println("I referral created: $created")
            delay(2)
        }
    }
    var referral = referrals.retrieveReferralsAsync(RetrieveReferralRequest(business.id, "user-1")).getOrThrow().payload!!.first()
    if (referralHandler.isValidTransition(referral.status, "ACCEPTED")) referral = referrals.applyReferralCodeAsync(ApplyReferralCodeRequest(business.id, referral.code, "friend-9")).getOrThrow().payload!!
    println("I referral applied: $referral")
    if (referralHandler.isValidTransition(referral.status, "COMPLETED")) referral = referrals.completeReferralAsync(CompleteReferralRequest(referral.id, business.id)).getOrThrow().payload!!
    println("I referral completed: $referral; COMPLETED -> CANCELLED allowed: ${referralHandler.isValidTransition(referral.status, "CANCELLED")}")
    println("I referral unknown code: ${referrals.applyReferralCodeAsync(ApplyReferralCodeRequest(business.id, "REF-NONE-1", "friend-9")).exceptionOrNull()}")
    referralHandler.repository.emitAllReferrals(referrals.retrieveReferralsAsync(RetrieveReferralRequest(business.id, "user-1")).getOrThrow().payload.orEmpty())
    println("I referrals: ${referralHandler.repository.allReferrals.value.map { it.code to it.status }}")

    // Customer groups: two created, one renamed with a larger discount, the other deleted.
    val groups = CustomerGroupHandler.shared()
    // Each waits for the one before: the repository's list is read, changed and written back.
    for ((name, percent) in listOf("Wholesale" to 5.0, "Staff" to 20.0)) {
        groups.createGroup(CreateCustomerGroupRequest(business.id, name, percent))
        waitFor { groups.repository.groups.value.any { it.name == name } }
    }
    val wholesale = groups.repository.groups.value.first { it.name == "Wholesale" }
    val staff = groups.repository.groups.value.first { it.name == "Staff" }
    groups.updateGroup(UpdateCustomerGroupRequest(wholesale.id, business.id, "Trade", 10.0))
    waitFor { groups.repository.groups.value.any { it.name == "Trade" } }
    groups.deleteGroup(staff.id, business.id)
    waitFor { groups.repository.groups.value.size == 1 }
    groups.fetchGroups(business.id)
    delay(300)
    println("I customer groups: ${groups.repository.groups.value}")

    // Price tiers: quantity breaks for a product, one changed, one deleted, fetched by product.
    val tiers = PriceTierHandler.shared()
    for ((min, price) in listOf(1 to 10.0, 10 to 9.0, 50 to 8.0)) {
        tiers.createTier(CreatePriceTierRequest("product-1", "rule-1", min, price))
        waitFor { tiers.repository.tiers.value.any { it.minQuantity == min } }
    }
    val tenUp = tiers.repository.tiers.value.first { it.minQuantity == 10 }
    tiers.updateTier(UpdatePriceTierRequest(tenUp.id, price = 8.5))
    waitFor { tiers.repository.tiers.value.any { it.price == 8.5 } }
    tiers.deleteTier(tiers.repository.tiers.value.first { it.minQuantity == 50 }.id)
    waitFor { tiers.repository.tiers.value.size == 2 }
    tiers.fetchTiersByProduct("product-2")
    waitFor { tiers.repository.tiers.value.isEmpty() }
    println("I tiers of product-2: ${tiers.repository.tiers.value}")
    tiers.fetchTiersByProduct("product-1")
    waitFor { tiers.repository.tiers.value.size == 2 }
    println("I tiers of product-1: ${tiers.repository.tiers.value}")
    tiers.fetchTiers(priceRuleId = "rule-none")
    waitFor { tiers.repository.tiers.value.isEmpty() }
    tiers.fetchTiers(productId = "product-1", priceRuleId = "rule-1")
    waitFor { tiers.repository.tiers.value.isNotEmpty() }
    println("I tiers of rule-1: ${tiers.repository.tiers.value.map { it.minQuantity to it.price }}")

    // Price schedules: a flash price for the product, fetched, switched on, then a second one deleted.
    val schedules = PriceScheduleHandler.shared()
    schedules.createSchedule(CreatePriceScheduleRequest("product-1", "rule-1", "FLASH", false, 9.5))
    waitFor { schedules.repository.schedule.value != null }
    val flash = schedules.repository.schedule.value!!
    schedules.updateSchedule(UpdatePriceScheduleRequest(flash.id, "product-1", isActive = true))
    waitFor { schedules.repository.schedule.value?.isActive == true }
    schedules.fetchSchedule("product-1", scheduleType = "FLASH")
    delay(300)
    println("I schedule of product-1: ${schedules.repository.schedule.value}")
    val weekend = PriceScheduleNetwork.shared().createAsync(CreatePriceScheduleRequest("product-1", "rule-1", "WEEKEND", true, 6.0)).getOrThrow()
    println("I schedule delete: ${PriceScheduleNetwork.shared().deleteAsync(weekend.id, "product-1").getOrNull()}")

    // The price calculator on those records: 12 units with the trade group's discount.
    val calculator = PriceCalculatorHandler.shared()
    for (quantity in listOf(3, 12)) {
        calculator.calculatePrice(PriceCalculationRequest(business.id, "product-1", quantity, 10.0, wholesale.id))
        waitFor { calculator.result.value?.quantity == quantity }
        println("I price of $quantity: ${calculator.result.value}")
    }

    // Promotions: banners for two positions and an exit popup, retrieved, selected, updated and
    // deleted; the created callbacks report each new one.
    val promotions = PromotionHandler.shared()
    promotions.onBannerCreated = { println("I banner created: $it") }
    promotions.onPopupCreated = { println("I popup created: $it") }
    for ((title, position) in listOf("Summer sale" to "HOME_TOP", "Free shipping" to "CART")) {
        promotions.createBanner(CreatePromoBannerRequest(business.id, title, "https://cdn.example/$position.png", position))
        waitFor { promotions.allBanners.value.any { it.title == title } }
    }
    promotions.createPopup(CreatePopupPromotionRequest(business.id, "Wait!", "10% off your first order", "EXIT_INTENT"))
    waitFor { promotions.allPopups.value.isNotEmpty() }
    promotions.retrieveBanners(business.id, "HOME_TOP")
    waitFor { promotions.allBanners.value.size == 1 }
    println("I HOME_TOP banners: ${promotions.allBanners.value}")
    promotions.selectBanner(promotions.allBanners.value.first())
    waitFor { promotions.selectedBanner.value?.position == "HOME_TOP" }
    println("I selected banner: ${promotions.selectedBanner.value}")
    val top = promotions.allBanners.value.first()
    promotions.updateBanner(UpdatePromoBannerRequest(top.id, business.id, title = "Summer sale: 30% off"))
    waitFor { promotions.allBanners.value.first().title != top.title }
    println("I banner updated: ${promotions.allBanners.value}")
    promotions.deleteBanner(top.id, business.id)
    waitFor { promotions.allBanners.value.isEmpty() }
    promotions.retrieveBanners(business.id)
    waitFor { promotions.allBanners.value.isNotEmpty() }
    println("I banners after delete: ${promotions.allBanners.value.map { it.title }}")
    promotions.retrievePopups(business.id, "EXIT_INTENT")
    val popup = promotions.allPopups.value.first()
    promotions.selectPopup(popup)
    promotions.updatePopup(UpdatePopupPromotionRequest(popup.id, business.id, message = "15% off your first order"))
    waitFor { promotions.allPopups.value.first().message.startsWith("15") }
    println("I popups: ${promotions.allPopups.value}, selected: ${promotions.selectedPopup.value?.title}")
    promotions.deletePopup(popup.id, business.id)
    waitFor { promotions.allPopups.value.isEmpty() }
    println("I popups after delete: ${promotions.allPopups.value}")
}
