/*
 * Implements IOfferRepository with four state flows: the banner list, the selected banner, the
 * selected banner's media entry and the media file list. Module code updates them through the
 * internal emit functions. The two single-offer flows are non-nullable, so they start with, and
 * clear resets them to, a fresh Offer() rather than null.
 */
package com.seldaro.commerce.feature.inventory.offer.repository

import com.seldaro.core.feature.inventory.offer.model.Offer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class OfferRepository: IOfferRepository{

    private val _allBannersState: MutableStateFlow<List<Offer>> = MutableStateFlow(mutableListOf())
    override val allBanners: StateFlow<List<Offer>> get() = _allBannersState

    private val _selectedBannerBannerState = MutableStateFlow<Offer>(Offer())
    override val selectedBanner: StateFlow<Offer> get() = _selectedBannerBannerState

    private val _selectedBannerMediaFile = MutableStateFlow<Offer>(Offer())
    override val selectedBannerMediaFile: StateFlow<Offer> get() = _selectedBannerMediaFile

    /**
     * Backs the mediaFiles property and is written by emitOfferLiveData.
     */
    private val _offerLiveData = MutableStateFlow<List<Offer>>(mutableListOf())
    override val mediaFiles: StateFlow<List<Offer>> get() = _offerLiveData

    internal suspend fun emitAllBannersState(value: List<Offer>) {
        _allBannersState.emit(value)
    }

    internal suspend fun emitSelectedBannerBannerState(value: Offer) {
        _selectedBannerBannerState.emit(value)
    }

    internal suspend fun emitSelectedBannerMediaFile(value: Offer) {
        _selectedBannerMediaFile.emit(value)
    }

    internal suspend fun emitOfferLiveData(value: List<Offer>) {
        _offerLiveData.emit(value)
    }

    /**
     * Does not suspend, so it can be called from cleanup code outside a coroutine.
     */
    override fun clear() {
        _allBannersState.value = emptyList()
        _selectedBannerBannerState.value = Offer()
        _selectedBannerMediaFile.value = Offer()
        _offerLiveData.value = emptyList()
    }

}
