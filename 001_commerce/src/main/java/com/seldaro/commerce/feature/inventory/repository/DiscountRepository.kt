/*
 * Holds every discount and the banner's selected discount in two state flows that change
 * independently. Values come in through internal suspend emitters and go out through read-only
 * StateFlow views, and clear() returns both to their starting values.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.discount.model.Discount
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DiscountRepository : IDiscountRepository {

    private val _allDiscountsState: MutableStateFlow<List<Discount>> =
        MutableStateFlow(mutableListOf())
    override val allDiscounts: StateFlow<List<Discount>>
        get() = _allDiscountsState

    internal suspend fun emitAllDiscountsState(value: List<Discount>) {
        _allDiscountsState.emit(value)
    }

    /**
     * Selected Banner Discount
     * */
    private val _selectedBannerDiscountState = MutableStateFlow<Discount?>(null)

    override val selectedBannerDiscount: StateFlow<Discount?>
        get() = _selectedBannerDiscountState

    /**
     * Passing null deselects the banner discount, which is the same state clear() leaves behind.
     */
    internal suspend fun emitSelectedBannerDiscountState(value: Discount?) {
        _selectedBannerDiscountState.emit(value)
    }

    fun clear() {
        _allDiscountsState.value = mutableListOf()
        _selectedBannerDiscountState.value = null
    }
}
