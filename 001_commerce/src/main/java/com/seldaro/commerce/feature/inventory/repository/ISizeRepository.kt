package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.size.model.Size
import kotlinx.coroutines.flow.StateFlow

/**
 * Read-only size state. A null selectedBannerSize means no banner size is chosen.
 */
interface ISizeRepository {

    /**
     * Retrieving all products size
     *
     * @return  StateFlow of List<Size>
     * */
    val allSize: StateFlow<List<Size>>

    /**
     * Retrieving Selected Product Banner Size Data
     *
     * @return State Flow of Size Model
     * */
    val selectedBannerSize: StateFlow<Size?>
}
