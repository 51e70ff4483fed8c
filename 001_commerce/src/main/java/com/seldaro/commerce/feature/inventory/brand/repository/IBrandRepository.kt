/*
 * Read-only view of brand state: observers can collect these flows but cannot change them.
 */
package com.seldaro.commerce.feature.inventory.brand.repository

import com.seldaro.core.feature.inventory.brand.model.Brand
import kotlinx.coroutines.flow.StateFlow

interface IBrandRepository {
    val allBrand: StateFlow<List<Brand>>

    val selectedBannerBrand: StateFlow<Brand?>

    val editBrand: StateFlow<Brand?>

    val brands: StateFlow<List<Brand>>
}
