/*
 * Pairs the offer repository with an optional onCreateNew callback for OfferViewModel-side code.
 * The handler and its repository both come from the global Koin container, which must be started
 * first.
 */
package com.seldaro.commerce.feature.inventory.offer.handler

import com.seldaro.commerce.feature.inventory.offer.repository.OfferRepository
import com.seldaro.commerce.feature.inventory.offer.viewModel.OfferViewModel
import com.seldaro.core.feature.inventory.offer.model.Offer
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class OfferHandler: DomainHandler<OfferViewModel>() {
    // Instance Properties
    public val repository: OfferRepository = KoinPlatform.getKoin().get()

    // Callbacks
    public var onCreateNew: ((Offer) -> Unit)? = null


    companion object {
        fun shared(): OfferHandler = KoinPlatform.getKoin().get()
    }
}
