/*
 * Holds offer-banner state as three StateFlows: a banner list and two single-banner slots,
 * starting as an empty list and default OfferBanner instances. Only this module's suspend emitters
 * write them, outside code reads, and clear() resets all three.
 */
package com.seldaro.commerce.feature.offerBanner.repository

import com.seldaro.core.feature.offerBanner.model.OfferBanner

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class OfferBannerRepository {
    /**
     * StateFlow skips a value equal to the current one, so re-emitting an identical list notifies
     * no collector.
     */
    private val _allBannersState = MutableStateFlow<List<OfferBanner>>(mutableListOf())
    val allBanners: StateFlow<List<OfferBanner>> = _allBannersState
    internal suspend fun emitAllBannersState(value: List<OfferBanner>) {
        _allBannersState.emit(value)
    }

    private val _selectedBannerState = MutableStateFlow(OfferBanner())
    val selectedBanner: StateFlow<OfferBanner> = _selectedBannerState
    internal suspend fun emitSelectedBannerState(value: OfferBanner) {
        _selectedBannerState.emit(value)
    }

    private val _selectedBannerMediaFile = MutableStateFlow(OfferBanner())
    val selectedBannerMediaFile: StateFlow<OfferBanner> = _selectedBannerMediaFile
    internal suspend fun emitSelectedBannerMediaFile(value: OfferBanner) {
        _selectedBannerMediaFile.emit(value)
    }

    /**
     * Assigns value directly, so it can run from non-suspending code.
     */
    fun clear() {
        _allBannersState.value = listOf()
        _selectedBannerState.value = OfferBanner()
        _selectedBannerMediaFile.value = OfferBanner()
    }
}
