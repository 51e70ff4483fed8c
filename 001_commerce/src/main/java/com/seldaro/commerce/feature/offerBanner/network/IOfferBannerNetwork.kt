/*
 * Callback-based contract for fetching offer banners, where onResult may receive a null response.
 */
package com.seldaro.commerce.feature.offerBanner.network

import com.seldaro.core.feature.offerBanner.network.OfferBannerRetrieveRequest
import com.seldaro.core.feature.offerBanner.network.OfferBannerRetrieveResponse

interface IOfferBannerNetwork {
    fun retrieve(request: OfferBannerRetrieveRequest, onResult: (response: OfferBannerRetrieveResponse?) -> Unit)
}
