/*
 * Holds sub-category state for inventory in four state flows: the full list, the list for one
 * category, the selected banner sub-category and the one being edited. Each private mutable flow
 * is exposed read-only through the interface getter. It is written by the internal suspend emit
 * calls, by the synchronous setters or by clear. A StateFlow keeps only its latest value and skips
 * values equal to the current one, so collectors see the newest state rather than every write.
 */
package com.seldaro.commerce.feature.inventory.productSubCategory.repository

import com.seldaro.core.feature.productSubCategory.model.ProductSubCategory
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ProductSubCategoryRepository :IProductSubCategoryRepository{

    /**
     * The supervisor job keeps one failed child coroutine from cancelling the others. Uncaught
     * failures go to the SeldaroScope handler, which is built with this class name.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
        Dispatchers.Default +
        SeldaroScope.loggingExceptionHandler("ProductSubCategoryRepository")
    )

    private val _subCategoryLiveData = MutableStateFlow<List<ProductSubCategory>>(mutableListOf())
    override val allSubCategory: StateFlow<List<ProductSubCategory>>
        get() = _subCategoryLiveData

    private val _allSubCategoryForCategoryState =
        MutableStateFlow<List<ProductSubCategory>>(mutableListOf())
    override val allSubCategoryForCategory: StateFlow<List<ProductSubCategory>>
        get() = _allSubCategoryForCategoryState


    private val _selectedBannerSubCategoryState =
        MutableStateFlow<ProductSubCategory?>(null)
    override val selectedBannerSubCategory: StateFlow<ProductSubCategory?>
        get() = _selectedBannerSubCategoryState


    private val _editSubCategoryLiveData = MutableStateFlow<ProductSubCategory?>(null)
    override val editSubCategory: StateFlow<ProductSubCategory?>
        get() = _editSubCategoryLiveData

    /**
     * On a StateFlow, emit sets the value without suspending, so it acts like a direct write. A
     * list equal to the current one reaches no collector.
     */
    internal suspend fun emitSubCategoryLiveData(value: List<ProductSubCategory>) {
        _subCategoryLiveData.emit(value)
    }

    internal suspend fun emitAllSubCategoryForCategoryState(value: List<ProductSubCategory>) {
        _allSubCategoryForCategoryState.emit(value)
    }

    internal suspend fun emitSelectedBannerSubCategoryState(value: ProductSubCategory?) {
        _selectedBannerSubCategoryState.emit(value)
    }

    internal suspend fun emitEditSubCategoryLiveData(value: ProductSubCategory?) {
        _editSubCategoryLiveData.emit(value)
    }

    /**
     * Writes synchronously, so editSubCategory holds the new value when this returns.
     */
    override fun setEditSubCategory(value: ProductSubCategory?) {
        _editSubCategoryLiveData.value = value
    }

    override fun setSelectedSubCategory(value: ProductSubCategory?) {
        _selectedBannerSubCategoryState.value = value
    }

    /**
     * Writes synchronously, like the set calls.
     */
    fun clear() {
        // The four flows are reset one after another, so a collector watching several of them may
        // briefly see some cleared and others not.
        _subCategoryLiveData.value = mutableListOf()
        _allSubCategoryForCategoryState.value = mutableListOf()
        _selectedBannerSubCategoryState.value = null
        _editSubCategoryLiveData.value = null
    }
}
