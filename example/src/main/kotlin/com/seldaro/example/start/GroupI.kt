package com.seldaro.example.start

import com.seldaro.commerce.di.clearOnTenantSwitch
import com.seldaro.commerce.feature.offerBanner.handler.OfferBannerHandler
import com.seldaro.commerce.feature.offerBanner.network.IOfferBannerNetwork
import com.seldaro.commerce.feature.offerBanner.network.OfferBannerNetwork
import com.seldaro.commerce.feature.offerBanner.repository.OfferBannerRepository
import com.seldaro.commerce.feature.rating.handler.RatingHandler
import com.seldaro.commerce.feature.rating.network.IRatingNetwork
import com.seldaro.commerce.feature.rating.network.RatingNetwork
import com.seldaro.commerce.feature.rating.repository.RatingRepository
import com.seldaro.commerce.feature.recommendation.handler.RecommendationHandler
import com.seldaro.commerce.feature.recommendation.network.IRecommendationNetwork
import com.seldaro.commerce.feature.recommendation.network.RecommendationNetwork
import com.seldaro.commerce.feature.recommendation.repository.RecommendationRepository
import com.seldaro.commerce.feature.review.handler.ProductReviewHandler
import com.seldaro.commerce.feature.review.network.IProductReviewNetwork
import com.seldaro.commerce.feature.review.network.ProductReviewNetwork
import com.seldaro.commerce.feature.review.repository.ProductReviewRepository
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Group I (promotions and pricing), registered the way `di/PromotionModule.kt` does until that
 * module is in (it also names group B's coupon and discount classes).
 */
val groupIModule: Module = module {
    single { OfferBannerHandler() }
    single { OfferBannerRepository().clearOnTenantSwitch { clear() } }
    single { OfferBannerNetwork() } bind (IOfferBannerNetwork::class)

    single { RatingHandler() }
    single { RatingNetwork() } bind (IRatingNetwork::class)
    single { RatingRepository().clearOnTenantSwitch { clear() } }

    single { ProductReviewHandler() }
    single { ProductReviewNetwork() } bind IProductReviewNetwork::class
    single { ProductReviewRepository().clearOnTenantSwitch { clear() } }

    single { RecommendationHandler() }
    single { RecommendationNetwork() } bind IRecommendationNetwork::class
    single { RecommendationRepository().clearOnTenantSwitch { clear() } }
}
