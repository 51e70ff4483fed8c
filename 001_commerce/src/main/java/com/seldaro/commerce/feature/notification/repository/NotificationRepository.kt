/*
 * Holds in-memory notification UI state in four separate state flows: the full banner list, the
 * chosen banner, a chosen media entry and a media list. Readers collect the public read-only
 * flows. Only code in the same module can write to them, through the internal emit methods, and
 * clear returns all four to their initial values.
 */
package com.seldaro.commerce.feature.notification.repository

import com.seldaro.core.feature.notification.model.Notification

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class NotificationRepository {

    val notification: Any = Notification()

    // All banners list
    private val _allBannersState = MutableStateFlow<List<Notification>>(mutableListOf())
    val allBanners: StateFlow<List<Notification>>
        get() = _allBannersState
    /**
     * Replaces the whole list. If the new list equals the current one, collectors are not
     * notified.
     */
    internal suspend fun emitAllBanners(value: List<Notification>) {
        _allBannersState.emit(value)
    }

    // Selected Notification
    private val _selectedBannerBannerState = MutableStateFlow(Notification())
    val selectedBanner: StateFlow<Notification>
        get() = _selectedBannerBannerState
    /**
     * Overwrites any earlier selection. Nothing here checks that the banner is in allBanners.
     */
    internal suspend fun emitSelectedBanner(value: Notification) {
        _selectedBannerBannerState.emit(value)
    }

    // Selected media file
    private val _selectedBannerMediaFile = MutableStateFlow(Notification())
    val selectedBannerMediaFile: StateFlow<Notification>
        get() = _selectedBannerMediaFile
    internal suspend fun emitSelectedBannerMediaFile(value: Notification) {
        _selectedBannerMediaFile.emit(value)
    }

    // All Media Files List
    private val _mediaFilesState = MutableStateFlow<List<Notification>>(mutableListOf())
    /**
     * This is backed by the media files state, so it carries whatever emitMediaFiles last
     * set.
     */
    val mediaFiles: StateFlow<List<Notification>>
        get() = _mediaFilesState
    internal suspend fun emitMediaFiles(value: List<Notification>) {
        _mediaFilesState.emit(value)
    }

    /**
     * Needs no coroutine. The four resets are separate writes, so a collector watching several
     * flows can briefly see some of them cleared and others not.
     */
    fun clear() {
        _allBannersState.value = mutableListOf()
        _selectedBannerBannerState.value = Notification()
        _selectedBannerMediaFile.value = Notification()
        _mediaFilesState.value = mutableListOf()
    }
}
