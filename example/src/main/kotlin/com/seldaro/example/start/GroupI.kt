package com.seldaro.example.start

import com.seldaro.commerce.di.clearOnTenantSwitch
import com.seldaro.commerce.feature.campaign.handler.CampaignHandler
import com.seldaro.commerce.feature.campaign.network.CampaignNetwork
import com.seldaro.commerce.feature.campaign.network.ICampaignNetwork
import com.seldaro.commerce.feature.campaign.repository.CampaignRepository
import com.seldaro.commerce.feature.campaign.repository.ICampaignRepository
import com.seldaro.commerce.feature.offerBanner.handler.OfferBannerHandler
import com.seldaro.commerce.feature.offerBanner.network.IOfferBannerNetwork
import com.seldaro.commerce.feature.offerBanner.network.OfferBannerNetwork
import com.seldaro.commerce.feature.offerBanner.repository.OfferBannerRepository
import com.seldaro.commerce.feature.pricing.calculator.handler.PriceCalculatorHandler
import com.seldaro.commerce.feature.pricing.calculator.network.IPriceCalculatorNetwork
import com.seldaro.commerce.feature.pricing.calculator.network.PriceCalculatorNetwork
import com.seldaro.commerce.feature.pricing.customergroup.handler.CustomerGroupHandler
import com.seldaro.commerce.feature.pricing.customergroup.network.CustomerGroupNetwork
import com.seldaro.commerce.feature.pricing.customergroup.network.ICustomerGroupNetwork
import com.seldaro.commerce.feature.pricing.customergroup.repository.CustomerGroupRepository
import com.seldaro.commerce.feature.pricing.schedule.handler.PriceScheduleHandler
import com.seldaro.commerce.feature.pricing.schedule.network.IPriceScheduleNetwork
import com.seldaro.commerce.feature.pricing.schedule.network.PriceScheduleNetwork
import com.seldaro.commerce.feature.pricing.schedule.repository.PriceScheduleRepository
import com.seldaro.commerce.feature.pricing.tier.handler.PriceTierHandler
import com.seldaro.commerce.feature.pricing.tier.network.IPriceTierNetwork
import com.seldaro.commerce.feature.pricing.tier.network.PriceTierNetwork
import com.seldaro.commerce.feature.pricing.tier.repository.PriceTierRepository
import com.seldaro.commerce.feature.promotion.handler.PromotionHandler
import com.seldaro.commerce.feature.promotion.network.IPromotionNetwork
import com.seldaro.commerce.feature.promotion.network.PromotionNetwork
import com.seldaro.commerce.feature.promotion.repository.PromotionRepository
import com.seldaro.commerce.feature.rating.handler.RatingHandler
import com.seldaro.commerce.feature.rating.network.IRatingNetwork
import com.seldaro.commerce.feature.rating.network.RatingNetwork
import com.seldaro.commerce.feature.rating.repository.RatingRepository
import com.seldaro.commerce.feature.recommendation.handler.RecommendationHandler
import com.seldaro.commerce.feature.recommendation.network.IRecommendationNetwork
import com.seldaro.commerce.feature.recommendation.network.RecommendationNetwork
import com.seldaro.commerce.feature.recommendation.repository.RecommendationRepository
import com.seldaro.commerce.feature.referral.handler.ReferralHandler
import com.seldaro.commerce.feature.referral.network.IReferralNetwork
import com.seldaro.commerce.feature.referral.network.ReferralNetwork
import com.seldaro.commerce.feature.referral.repository.IReferralRepository
import com.seldaro.commerce.feature.referral.repository.ReferralRepository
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

    single { PromotionHandler() }
    single { PromotionNetwork() } bind (IPromotionNetwork::class)

    single { CampaignHandler() }
    single { CampaignNetwork() } bind (ICampaignNetwork::class)

    single { ReferralHandler() }
    single { ReferralNetwork() } bind IReferralNetwork::class

    single { PriceScheduleHandler() }
    single { PriceScheduleNetwork() } bind IPriceScheduleNetwork::class
    single { PriceScheduleRepository().clearOnTenantSwitch { clear() } }

    single { PriceTierHandler() }
    single { PriceTierNetwork() } bind IPriceTierNetwork::class
    single { PriceTierRepository().clearOnTenantSwitch { clear() } }

    single { CustomerGroupHandler() }
    single { CustomerGroupNetwork() } bind ICustomerGroupNetwork::class
    single { CustomerGroupRepository().clearOnTenantSwitch { clear() } }

    single { PriceCalculatorHandler() }
    single { PriceCalculatorNetwork() } bind IPriceCalculatorNetwork::class

    // The promotion, campaign and referral handlers resolve their repositories, which the module
    // file does not register; registered here the way the other repositories are.
    single { PromotionRepository().clearOnTenantSwitch { clear() } }
    single { CampaignRepository().clearOnTenantSwitch { clear() } } bind ICampaignRepository::class
    single { ReferralRepository().clearOnTenantSwitch { clear() } } bind IReferralRepository::class
}
