package com.seldaro.commerce.feature.inventory.offer.repository

import com.seldaro.core.feature.inventory.offer.model.Offer
import kotlinx.coroutines.flow.StateFlow

/**
 * Repository interface for managing offer banner state in the feature layer.
 *
 * This interface defines the contract for accessing reactive offer data
 * and clearing it.
 *
 * - [allBanners]: Stream of all available offer banners.
 * - [selectedBanner]: Stream of the currently selected offer banner.
 * - [selectedBannerMediaFile]: Stream of the selected offer banner media file.
 * - [mediaFiles]: Stream of all offer media files.
 *
 * Example:
 * ```
 * val repository: IOfferRepository = OfferRepository()
 *
 * // Observe all banners
 * lifecycleScope.launch {
 *     repository.allBanners.collect { banners ->
 *         println("Updated banners: $banners")
 *     }
 * }
 *
 * // Observe the selected banner
 * lifecycleScope.launch {
 *     repository.selectedBanner.collect { selectedBanner ->
 *         println("Selected banner: $selectedBanner")
 *     }
 * }
 *
 * // Reset the state
 * repository.clear()
 * ```
 *
 * Note:
 * - State updates are managed internally via private `MutableStateFlow` in the implementation.
 *
 *  @see OfferRepository
 */
interface IOfferRepository {
    // Observable state properties
    val allBanners: StateFlow<List<Offer>>
    /**
     * This is non-nullable, so an implementation must hold some Offer when nothing is selected.
     * OfferRepository uses a default Offer() for that.
     */
    val selectedBanner: StateFlow<Offer>
    /**
     * Typed as a single Offer, like selectedBanner, rather than as a separate media type.
     */
    val selectedBannerMediaFile: StateFlow<Offer>
    /**
     * Holds Offer values, the same type as allBanners.
     */
    val mediaFiles: StateFlow<List<Offer>>

    // Cleanup
    fun clear()
}
