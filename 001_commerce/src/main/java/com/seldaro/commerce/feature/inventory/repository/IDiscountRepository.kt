package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.discount.model.Discount
import kotlinx.coroutines.flow.StateFlow

/**
 * Read-only view of discount state. A null selectedBannerDiscount means no banner discount is
 * selected.
 */
interface IDiscountRepository {

    /**
     * All Discounts in application
     *
     * @return StateFlow<List<Discount>>
     * */
    val allDiscounts: StateFlow<List<Discount>>

    /**
     * Selected Banner Discount
     * */
    val selectedBannerDiscount: StateFlow<Discount?>
}
