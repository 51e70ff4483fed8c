/*
 * Keeps brand state as four separate StateFlows, exposed read-only through IBrandRepository, with
 * the module-internal emit methods and clear as the only writers. The two list flows are distinct,
 * so emitting to one leaves the other unchanged; the selected banner brand and the brand being
 * edited are likewise tracked apart.
 */
package com.seldaro.commerce.feature.inventory.brand.repository

import com.seldaro.core.feature.inventory.brand.model.Brand
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class BrandRepository : IBrandRepository {
    private val _brandLiveData = MutableStateFlow<List<Brand>>(mutableListOf())
    override val allBrand: StateFlow<List<Brand>>
        get() = _brandLiveData

    private val _selectedBannerBrandState = MutableStateFlow<Brand?>(null)
    override val selectedBannerBrand: StateFlow<Brand?>
        get() = _selectedBannerBrandState

    private val _editBrandState = MutableStateFlow<Brand?>(null)
    override val editBrand: StateFlow<Brand?>
        get() = _editBrandState

    private val _brandsMutableState = MutableStateFlow<List<Brand>>(mutableListOf())
    /**
     * Assigned once instead of through a getter; either way callers get the same backing flow,
     * typed read-only.
     */
    override val brands: StateFlow<List<Brand>> = _brandsMutableState

    internal suspend fun emitBrandLiveData(value: List<Brand>) {
        _brandLiveData.emit(value)
    }

    internal suspend fun emitSelectedBannerBrandState(value: Brand?) {
        _selectedBannerBrandState.emit(value)
    }

    internal suspend fun emitEditBrandState(value: Brand?) {
        _editBrandState.emit(value)
    }

    internal suspend fun emitBrandsMutableState(value: List<Brand>) {
        _brandsMutableState.emit(value)
    }

    fun clear() {
        _brandLiveData.value = mutableListOf()
        _selectedBannerBrandState.value = null
        _editBrandState.value = null
        _brandsMutableState.value = mutableListOf()
    }
}
