/*
 * Offer-banner handler tied to OfferBannerViewModel through DomainHandler, taking its repository
 * from SeldaroKoin and holding an optional callback that receives an OfferBanner.
 */
package com.seldaro.commerce.feature.offerBanner.handler

import com.seldaro.commerce.feature.offerBanner.repository.OfferBannerRepository
import com.seldaro.commerce.feature.offerBanner.viewModel.OfferBannerViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.offerBanner.model.OfferBanner
import com.seldaro.core.handler.DomainHandler

class OfferBannerHandler: DomainHandler<OfferBannerViewModel>() {
    companion object {
        /**
         * Resolves through SeldaroKoin on each call; callers get whatever instance the container
         * supplies.
         */
        fun shared() = SeldaroKoin.get<OfferBannerHandler>()
    }

    /**
     * Resolved once, at construction, so this handler keeps that repository instance.
     */
    val repository: OfferBannerRepository = SeldaroKoin.get()

    var onCreateNew: ((OfferBanner) -> Unit)? = null
}
