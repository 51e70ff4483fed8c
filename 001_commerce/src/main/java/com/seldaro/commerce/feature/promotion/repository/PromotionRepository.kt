/*
 * Holds the banner and popup lists plus one selected banner and one selected popup as state flows
 * for observers. Internal suspending emit methods publish new values, and clear resets all four.
 */
package com.seldaro.commerce.feature.promotion.repository

import com.seldaro.core.feature.promotion.model.PopupPromotion
import com.seldaro.core.feature.promotion.model.PromoBanner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PromotionRepository {

    private val _allBannersState = MutableStateFlow<List<PromoBanner>>(mutableListOf())
    val allBanners: StateFlow<List<PromoBanner>> get() = _allBannersState

    /**
     * Starts from a default-constructed PromoBanner rather than null, so selectedBanner never
     * emits null; the same holds for selectedPopup.
     */
    private val _selectedBannerState = MutableStateFlow(PromoBanner())
    val selectedBanner: StateFlow<PromoBanner> get() = _selectedBannerState

    private val _allPopupsState = MutableStateFlow<List<PopupPromotion>>(mutableListOf())
    val allPopups: StateFlow<List<PopupPromotion>> get() = _allPopupsState

    private val _selectedPopupState = MutableStateFlow(PopupPromotion())
    val selectedPopup: StateFlow<PopupPromotion> get() = _selectedPopupState

    /**
     * Emitting to a MutableStateFlow never suspends, since it keeps only the latest value, and a
     * value equal to the current one is not re-delivered to collectors.
     */
    internal suspend fun emitAllBannersState(value: List<PromoBanner>) {
        _allBannersState.emit(value)
    }

    internal suspend fun emitSelectedBannerState(value: PromoBanner) {
        _selectedBannerState.emit(value)
    }

    internal suspend fun emitAllPopupsState(value: List<PopupPromotion>) {
        _allPopupsState.emit(value)
    }

    internal suspend fun emitSelectedPopupState(value: PopupPromotion) {
        _selectedPopupState.emit(value)
    }

    /**
     * Assigns directly instead of emitting, so it can be called outside a coroutine; each
     * selection goes back to a fresh default instance.
     */
    fun clear() {
        _allBannersState.value = mutableListOf()
        _selectedBannerState.value = PromoBanner()
        _allPopupsState.value = mutableListOf()
        _selectedPopupState.value = PopupPromotion()
    }
}
