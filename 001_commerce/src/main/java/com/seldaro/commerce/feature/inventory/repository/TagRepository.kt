/*
 * Holds all tags and the banner's selected tag as two state flows. Internal suspend emitters write
 * them, readers collect the StateFlow views, and clear() resets both.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.tag.model.Tag
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class TagRepository : ITagRepository {

    private val _tagLiveData: MutableStateFlow<List<Tag>> = MutableStateFlow(mutableListOf())
    override val alltag: StateFlow<List<Tag>>
        get() = _tagLiveData

    internal suspend fun emitTagLiveData(value: List<Tag>) {
        _tagLiveData.emit(value)
    }

    /**
     * Selected Banner Tag
     * */
    private val _selectedBannerTagState = MutableStateFlow<Tag?>(null)
    override val selectedBannerTag: StateFlow<Tag?>
        get() = _selectedBannerTagState

    /**
     * Emitting the tag already held changes nothing for collectors, because equal values are
     * skipped.
     */
    internal suspend fun emitSelectedBannerTagState(value: Tag?) {
        _selectedBannerTagState.emit(value)
    }

    fun clear() {
        _tagLiveData.value = mutableListOf()
        _selectedBannerTagState.value = null
    }
}
