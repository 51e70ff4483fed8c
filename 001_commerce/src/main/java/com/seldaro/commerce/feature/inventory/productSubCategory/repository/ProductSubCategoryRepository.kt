package com.seldaro.commerce.feature.inventory.productSubCategory.repository

import com.seldaro.core.feature.productSubCategory.model.ProductSubCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Setters emit on a background scope, while clear() writes synchronously.
 */
class ProductSubCategoryRepository: IProductSubCategoryRepository {
    /**
     * SupervisorJob keeps one failed emit from cancelling the scope and later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _subCategoryLiveData = MutableStateFlow<MutableList<ProductSubCategory>>(mutableListOf())
    override val allSubCategory: StateFlow<MutableList<ProductSubCategory>> get() = _subCategoryLiveData
    /**
     * StateFlow skips a value equal to the current one, so re-emitting the same list after editing
     * it in place reaches no collector; pass a new list.
     */
    internal suspend fun emitSubCategoryLiveData(value: MutableList<ProductSubCategory>) {
        _subCategoryLiveData.emit(value)
    }


    private val _allSubCategoryForCategoryState = MutableStateFlow<MutableList<ProductSubCategory>>(mutableListOf())
    override val allSubCategoryForCategory: StateFlow<MutableList<ProductSubCategory>> get() = _allSubCategoryForCategoryState
    internal suspend fun emitAllSubCategoryForCategoryState(value: MutableList<ProductSubCategory>) {
        _allSubCategoryForCategoryState.emit(value)
    }


    private val _selectedBannerSubCategoryState = MutableStateFlow<ProductSubCategory?>(null)
    override val selectedBannerSubCategory: StateFlow<ProductSubCategory?> get() = _selectedBannerSubCategoryState
    internal suspend fun emitSelectedBannerSubCategoryState(value: ProductSubCategory?) {
        _selectedBannerSubCategoryState.emit(value)
    }
    /**
     * Returns before the value is stored, so reading selectedBannerSubCategory straight after may
     * still give the old one.
     */
    override fun setSelectedSubCategory(value: ProductSubCategory?) {
        scope.launch {
            _selectedBannerSubCategoryState.emit(value)
        }
    }

    private val _editSubCategoryLiveData = MutableStateFlow<ProductSubCategory?>(null)
    override val editSubCategory: StateFlow<ProductSubCategory?> get() = _editSubCategoryLiveData
    internal suspend fun emitEditSubCategoryLiveData(value: ProductSubCategory?) {
        _editSubCategoryLiveData.emit(value)
    }
    override fun setEditSubCategory(value: ProductSubCategory?) {
        scope.launch {
            _editSubCategoryLiveData.emit(value)
        }
    }
    /**
     * A setter launched just before this can still run afterwards and restore its value.
     */
    fun clear() {
        _subCategoryLiveData.value = mutableListOf()
        _allSubCategoryForCategoryState.value = mutableListOf()
        _selectedBannerSubCategoryState.value = null
        _editSubCategoryLiveData.value = null
    }
}
