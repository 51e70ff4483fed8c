/*
 * Holds category screen state in private mutable flows and exposes each one as a read-only
 * StateFlow through the interface. Code inside the module pushes new values with the internal
 * suspend emit methods, while readers collect the public flows. One extra field keeps the banner
 * category chosen for navigation outside any flow. clear puts every piece back to its starting
 * value.
 */
package com.seldaro.commerce.feature.inventory.productCategory.repository

import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.productCategory.model.ProductCategory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ProductCategoryRepository : IProductCategoryRepository {

    private val _categoryLiveData = MutableStateFlow<List<ProductCategory>>(arrayListOf())

    override val allCategory: StateFlow<List<ProductCategory>>
        get() = _categoryLiveData

    /**
     * Emitting into a MutableStateFlow replaces its value, and collectors are not notified when
     * the new list equals the current one.
     */
    internal suspend fun emitCategoryLiveData(value: List<ProductCategory>) {
        _categoryLiveData.emit(value)
    }

    private val _selectedBannerCategoryState = MutableStateFlow<ProductCategory?>(null)

    override val selectedBannerCategory: StateFlow<ProductCategory?>
        get() = _selectedBannerCategoryState

    internal suspend fun emitSelectedBannerCategoryState(value: ProductCategory?){
        _selectedBannerCategoryState.emit(value)
    }

    private val _editCategoryState = MutableStateFlow<ProductCategory?>(null)

    override val editCategory: StateFlow<ProductCategory?>
        get() = _editCategoryState

    internal suspend fun emitEditCategoryState(value: ProductCategory?){
        _editCategoryState.emit(value)
    }

    /**
     * A plain var, so changes to it reach no collector and readers must fetch it directly.
     */
    internal var selectedBannerCategoryForNavigation: ProductCategory? = null

    private val _productsMutableState = MutableStateFlow<List<Product>>(arrayListOf())

    override val products: StateFlow<List<Product>> = _productsMutableState

    internal suspend fun emitProductsMutableState(value: List<Product>){
        _productsMutableState.emit(value)
    }

    fun clear() {
        _categoryLiveData.value = emptyList()
        _selectedBannerCategoryState.value = null
        _editCategoryState.value = null
        selectedBannerCategoryForNavigation = null

        _productsMutableState.value = emptyList()
    }

}
