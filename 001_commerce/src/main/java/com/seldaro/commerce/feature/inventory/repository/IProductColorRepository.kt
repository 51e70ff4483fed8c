/*
 * Declares read-only state flows for every product color and the banner's chosen color.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.color.model.ProductColor
import kotlinx.coroutines.flow.StateFlow

interface IProductColorRepository {

    val allProductColor: StateFlow<List<ProductColor>>

    val selectedBannerProductColor: StateFlow<ProductColor?>
}
