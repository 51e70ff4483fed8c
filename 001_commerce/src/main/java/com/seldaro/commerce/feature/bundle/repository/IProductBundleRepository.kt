/*
 * Exposes bundle state as read-only flows: every bundle loaded, and the one selected.
 */
package com.seldaro.commerce.feature.bundle.repository

import com.seldaro.core.feature.bundle.model.ProductBundle
import kotlinx.coroutines.flow.StateFlow

interface IProductBundleRepository {
    val allBundles: StateFlow<List<ProductBundle>>
    val selectedBundle: StateFlow<ProductBundle>
}
