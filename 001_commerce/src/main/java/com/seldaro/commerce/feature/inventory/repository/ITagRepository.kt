/*
 * Declares read-only state flows for all tags and the banner's chosen tag.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.tag.model.Tag
import kotlinx.coroutines.flow.StateFlow

interface ITagRepository {

    val alltag: StateFlow<List<Tag>>

    val selectedBannerTag: StateFlow<Tag?>
}
