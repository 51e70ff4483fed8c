package com.seldaro.commerce.feature.inventory.productCategory.handler

import com.seldaro.commerce.feature.inventory.productCategory.repository.ProductCategoryRepository
import com.seldaro.commerce.feature.inventory.productCategory.viewModel.ProductCategoryViewModel
import com.seldaro.core.feature.productCategory.model.ProductCategory
import com.seldaro.core.handler.DomainHandler

import org.koin.mp.KoinPlatform

/**
 * Handler for Product Category operations.
 * Manages category selection callbacks and the category selected for navigation.
 */
class ProductCategoryHandler : DomainHandler<ProductCategoryViewModel>() {

    /**
     * Resolved from Koin once, when the handler is constructed.
     */
    val repository: ProductCategoryRepository = KoinPlatform.getKoin().get()

    companion object {
        // Each call asks Koin, so whether callers share one handler depends on how it is
        // registered.
        fun shared(): ProductCategoryHandler = KoinPlatform.getKoin().get()
    }

    /**
     * Callback invoked to create a new category.
     */
    var onCreateNewCategory: ((ProductCategory) -> Unit)? = null

    /**
     * Callback invoked when user selects a category.
     */
    var onSelectCategory: ((ProductCategory) -> Unit)? = null

    /**
     * Pre-selects a category for navigation.
     */
    fun selectCategoryForNavigation(category: ProductCategory) {
        // The selection is kept in the repository, not in this handler.
        repository.selectedBannerCategoryForNavigation = category
    }

    /**
     * Gets the pre-selected category for navigation.
     */
    fun getSelectedCategoryForNavigation(): ProductCategory? {
        // Nullable, so callers must handle a repository that holds no selection.
        return repository.selectedBannerCategoryForNavigation
    }
}
