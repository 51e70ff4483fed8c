/*
 * Declares callback-based network operations for two kinds of promotion, banners and popups, each
 * with create, update, retrieve and delete. Every method takes a request object and reports its
 * typed response, or null, through onResult.
 */
package com.seldaro.commerce.feature.promotion.network

import com.seldaro.core.feature.promotion.network.CreatePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.CreatePopupPromotionResponse
import com.seldaro.core.feature.promotion.network.CreatePromoBannerRequest
import com.seldaro.core.feature.promotion.network.CreatePromoBannerResponse
import com.seldaro.core.feature.promotion.network.DeletePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.DeletePopupPromotionResponse
import com.seldaro.core.feature.promotion.network.DeletePromoBannerRequest
import com.seldaro.core.feature.promotion.network.DeletePromoBannerResponse
import com.seldaro.core.feature.promotion.network.RetrievePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.RetrievePopupPromotionResponse
import com.seldaro.core.feature.promotion.network.RetrievePromoBannerRequest
import com.seldaro.core.feature.promotion.network.RetrievePromoBannerResponse
import com.seldaro.core.feature.promotion.network.UpdatePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.UpdatePopupPromotionResponse
import com.seldaro.core.feature.promotion.network.UpdatePromoBannerRequest
import com.seldaro.core.feature.promotion.network.UpdatePromoBannerResponse

interface IPromotionNetwork {
    /**
     * Each banner request type pairs with its own response type, and a null response is the only
     * failure signal the signature carries, so callers must handle null.
     */
    fun createBanner(request: CreatePromoBannerRequest, onResult: (CreatePromoBannerResponse?) -> Unit)
    fun updateBanner(request: UpdatePromoBannerRequest, onResult: (UpdatePromoBannerResponse?) -> Unit)
    /**
     * Retrieval goes through a request object like the writes do, so any filtering it allows is
     * carried inside RetrievePromoBannerRequest.
     */
    fun retrieveBanners(request: RetrievePromoBannerRequest, onResult: (RetrievePromoBannerResponse?) -> Unit)
    fun deleteBanner(request: DeletePromoBannerRequest, onResult: (DeletePromoBannerResponse?) -> Unit)

    /**
     * Popup operations mirror the banner ones one for one, with separate request and response
     * types, so a change to one group leaves the other's signatures untouched.
     */
    fun createPopup(request: CreatePopupPromotionRequest, onResult: (CreatePopupPromotionResponse?) -> Unit)
    fun updatePopup(request: UpdatePopupPromotionRequest, onResult: (UpdatePopupPromotionResponse?) -> Unit)
    fun retrievePopups(request: RetrievePopupPromotionRequest, onResult: (RetrievePopupPromotionResponse?) -> Unit)
    /**
     * Delete takes a request object here, not a bare id as IPriceTierNetwork.delete does.
     */
    fun deletePopup(request: DeletePopupPromotionRequest, onResult: (DeletePopupPromotionResponse?) -> Unit)
}
