/*
 * Registers with Koin one shared instance for each handler, network client and repository across
 * the promotion and pricing features, so every consumer asking for the same type gets the same
 * object. Each feature follows a handler, network and repository pattern. Network clients are also
 * exposed under their interface through bind. Repositories get an interface binding only for
 * coupons, discounts, campaigns and referrals; the rest resolve by concrete class alone. Every
 * constructor here takes no arguments, so the order of declarations creates no dependency between
 * definitions.
 */
package com.seldaro.commerce.di

import com.seldaro.commerce.feature.campaign.handler.CampaignHandler
import com.seldaro.commerce.feature.campaign.network.CampaignNetwork
import com.seldaro.commerce.feature.campaign.network.ICampaignNetwork
import com.seldaro.commerce.feature.campaign.repository.CampaignRepository
import com.seldaro.commerce.feature.campaign.repository.ICampaignRepository
import com.seldaro.commerce.feature.inventory.handler.CouponHandler
import com.seldaro.commerce.feature.inventory.handler.DiscountHandler
import com.seldaro.commerce.feature.inventory.network.coupon.CouponNetwork
import com.seldaro.commerce.feature.inventory.network.coupon.ICouponNetwork
import com.seldaro.commerce.feature.inventory.network.discount.DiscountNetwork
import com.seldaro.commerce.feature.inventory.network.discount.IDiscountNetwork
import com.seldaro.commerce.feature.inventory.repository.CouponRepository
import com.seldaro.commerce.feature.inventory.repository.DiscountRepository
import com.seldaro.commerce.feature.inventory.repository.ICouponRepository
import com.seldaro.commerce.feature.inventory.repository.IDiscountRepository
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
 * Promotions & pricing — coupons, discounts, campaigns, promotions, ratings,
 * product reviews, recommendations, referrals, scheduled prices / tiers /
 * customer groups, offer banners, and the price calculator.
 *
 * Repositories are registered so that they are cleared on a tenant switch.
 */
public val promotionModule: Module = module {
    // A single definition is built lazily on first resolution and then reused. Handlers carry no
    // bind, so they can be injected only by their concrete class.
    single { CouponHandler() }
    // Because single is lazy, the clearOnTenantSwitch call for this repository runs only when Koin
    // first constructs it, not when the module loads. The bind lets callers inject
    // ICouponRepository and still receive this same instance.
    single { CouponRepository().clearOnTenantSwitch { clear() } } bind ICouponRepository::class
    // The bind adds ICouponNetwork as a second type on this one definition, so a request for
    // either the interface or CouponNetwork returns the same object.
    single { CouponNetwork() } bind (ICouponNetwork::class)

    single { DiscountHandler() }
    // As with coupons, the repository is registered under both DiscountRepository and
    // IDiscountRepository, and both resolve to one shared instance.
    single { DiscountRepository().clearOnTenantSwitch { clear() } } bind IDiscountRepository::class
    single { DiscountNetwork() } bind (IDiscountNetwork::class)

    // Offer banners.
    single { OfferBannerHandler() }
    // No interface is bound here, so consumers must request OfferBannerRepository itself.
    single { OfferBannerRepository().clearOnTenantSwitch { clear() } }
    single { OfferBannerNetwork() } bind (IOfferBannerNetwork::class)

    single { PromotionHandler() }
    // Network is declared before repository in this group, unlike the coupon and discount groups.
    // This has no effect, since neither constructor resolves the other.
    single { PromotionNetwork() } bind (IPromotionNetwork::class)
    single { PromotionRepository().clearOnTenantSwitch { clear() } }

    single { CampaignHandler() }
    single { CampaignNetwork() } bind (ICampaignNetwork::class)
    // One of the few repositories bound to an interface, so it can be injected as
    // ICampaignRepository.
    single { CampaignRepository().clearOnTenantSwitch { clear() } } bind ICampaignRepository::class

    single { RatingHandler() }
    single { RatingNetwork() } bind (IRatingNetwork::class)
    // Resolvable only as RatingRepository, because no bind follows it.
    single { RatingRepository().clearOnTenantSwitch { clear() } }

    single { ProductReviewHandler() }
    // The bind here omits the parentheses used in earlier groups. Both forms pass the same KClass
    // to bind.
    single { ProductReviewNetwork() } bind IProductReviewNetwork::class
    single { ProductReviewRepository().clearOnTenantSwitch { clear() } }

    single { RecommendationHandler() }
    single { RecommendationNetwork() } bind IRecommendationNetwork::class
    // Like most repositories in this module, it has no interface binding, so code depending on it
    // names the concrete class.
    single { RecommendationRepository().clearOnTenantSwitch { clear() } }

    single { ReferralHandler() }
    single { ReferralNetwork() } bind IReferralNetwork::class
    // Bound to IReferralRepository, so both the interface and the concrete class resolve to the
    // one cached instance.
    single { ReferralRepository().clearOnTenantSwitch { clear() } } bind IReferralRepository::class

    // Scheduled prices / tiers / customer groups.
    single { PriceScheduleHandler() }
    single { PriceScheduleNetwork() } bind IPriceScheduleNetwork::class
    // The pricing repositories in this group and the next two follow the same lazy registration.
    // Each instance and its clearOnTenantSwitch block exist only once something first injects that
    // repository.
    single { PriceScheduleRepository().clearOnTenantSwitch { clear() } }

    single { PriceTierHandler() }
    single { PriceTierNetwork() } bind IPriceTierNetwork::class
    single { PriceTierRepository().clearOnTenantSwitch { clear() } }

    single { CustomerGroupHandler() }
    single { CustomerGroupNetwork() } bind ICustomerGroupNetwork::class
    // Injectable only as CustomerGroupRepository.
    single { CustomerGroupRepository().clearOnTenantSwitch { clear() } }

    // Price calculator.
    single { PriceCalculatorHandler() }
    // The price calculator group registers only a handler and a network client, with the client
    // also reachable as IPriceCalculatorNetwork.
    single { PriceCalculatorNetwork() } bind IPriceCalculatorNetwork::class
}
