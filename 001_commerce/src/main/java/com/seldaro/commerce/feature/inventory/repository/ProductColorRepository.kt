/*
 * Stores all product colors and the color picked for the banner in two state flows. The flows are
 * written only through internal suspend emitters and read through the StateFlow views the
 * interface requires. clear() empties the list and drops the selection in one synchronous call.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.color.model.ProductColor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ProductColorRepository : IProductColorRepository {

    private val _productColorLiveData: MutableStateFlow<List<ProductColor>> =
        MutableStateFlow(mutableListOf())
    override val allProductColor: StateFlow<List<ProductColor>>
        get() = _productColorLiveData

    /**
     * A new list that is equal in content to the current one does not wake collectors, since
     * StateFlow conflates by equals.
     */
    internal suspend fun emitProductColorLiveData(value: List<ProductColor>) {
        _productColorLiveData.emit(value)
    }

    /**
     * Selected Product Banner Color
     * */
    private val _selectedBannerProductColorState = MutableStateFlow<ProductColor?>(null)
    override val selectedBannerProductColor: StateFlow<ProductColor?>
        get() = _selectedBannerProductColorState

    internal suspend fun emitSelectedBannerProductColorState(value: ProductColor?) {
        _selectedBannerProductColorState.emit(value)
    }

    fun clear() {
        _productColorLiveData.value = mutableListOf()
        _selectedBannerProductColorState.value = null
    }
}
