/*
 * Holds the variant list, the group list and the currently selected variant as hot state that
 * collectors can observe but cannot change. Only code in the same module can write to it, through
 * the emit functions, while clear puts all three back to their starting values.
 */
package com.seldaro.commerce.feature.variant.repository

import com.seldaro.core.feature.variant.model.ProductVariant
import com.seldaro.core.feature.variant.model.VariantGroup
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ProductVariantRepository : IProductVariantRepository {
    private val _allVariantsState = MutableStateFlow(emptyList<ProductVariant>())
    override val allVariants: StateFlow<List<ProductVariant>>
        get() = _allVariantsState

    private val _allGroupsState = MutableStateFlow(emptyList<VariantGroup>())
    override val allGroups: StateFlow<List<VariantGroup>>
        get() = _allGroupsState

    /**
     * Starts from a default ProductVariant rather than null, so the selected variant always has a
     * value.
     */
    private val _selectedVariantState = MutableStateFlow(ProductVariant())
    override val selectedVariant: StateFlow<ProductVariant>
        get() = _selectedVariantState

    /**
     * StateFlow treats equal values as no change, so emitting a list equal to the current one does
     * not notify collectors.
     */
    internal suspend fun emitAllVariantsState(value: List<ProductVariant>) = _allVariantsState.emit(value)
    internal suspend fun emitAllGroupsState(value: List<VariantGroup>) = _allGroupsState.emit(value)
    internal suspend fun emitSelectedVariantState(value: ProductVariant) = _selectedVariantState.emit(value)

    /**
     * Assigns the values directly instead of emitting, so it can be called without a coroutine.
     */
    fun clear() {
        _allVariantsState.value = emptyList()
        _allGroupsState.value = emptyList()
        _selectedVariantState.value = ProductVariant()
    }
}
