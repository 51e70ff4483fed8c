/*
 * Keeps bundle state in two private MutableStateFlows exposed as read-only StateFlows: the full
 * list and the selected bundle. Internal suspend functions push new values, and clear resets both
 * synchronously.
 */
package com.seldaro.commerce.feature.bundle.repository

import com.seldaro.core.feature.bundle.model.ProductBundle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ProductBundleRepository: IProductBundleRepository {
    private val _allBundlesState: MutableStateFlow<List<ProductBundle>> = MutableStateFlow(mutableListOf())
    override val allBundles: StateFlow<List<ProductBundle>>
        get() = _allBundlesState

    private val _selectedBundleState = MutableStateFlow(ProductBundle())
    override val selectedBundle: StateFlow<ProductBundle>
        get() = _selectedBundleState

    internal suspend fun emitAllBundlesState(value: List<ProductBundle>) {
        // StateFlow drops a value equal to the current one, so re-emitting an equal list wakes no
        // collectors.
        _allBundlesState.emit(value)
    }

    internal suspend fun emitSelectedBundleState(value: ProductBundle) {
        _selectedBundleState.emit(value)
    }

    fun clear() {
        _allBundlesState.value = mutableListOf()
        _selectedBundleState.value = ProductBundle()
    }
}
