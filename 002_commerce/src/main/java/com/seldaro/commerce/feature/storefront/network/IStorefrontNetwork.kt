/*
 * Declares seven storefront lookups twice over: each callback method has a suspend *Async twin
 * with the same parameters, so a caller can use callbacks or coroutines through one interface.
 */
package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.feature.storefront.model.CategoryItem
import com.seldaro.core.feature.storefront.model.FeaturedContent
import com.seldaro.core.feature.storefront.model.ProductListItem
import com.seldaro.core.feature.storefront.model.StoreListItem

/**
 * The public storefront: callback forms hand null on any failure, the *Async forms return a
 * Result carrying an ApiError.
 */
interface IStorefrontNetwork {
    fun listStores(onResult: (List<StoreListItem>?) -> Unit)
    /**
     * getStoreDetail hands back one StoreListItem, the same type that listStores hands back in a
     * list.
     */
    fun getStoreDetail(storeId: String, onResult: (StoreListItem?) -> Unit)
    fun getStoreProducts(storeId: String, onResult: (List<ProductListItem>?) -> Unit)
    fun getProductDetail(productId: String, onResult: (ProductListItem?) -> Unit)
    /**
     * Categories are keyed by businessId, not by storeId like the two store calls above.
     */
    fun getCategories(businessId: String, onResult: (List<CategoryItem>?) -> Unit)
    fun searchProducts(query: String, onResult: (List<ProductListItem>?) -> Unit)
    fun getFeatured(onResult: (FeaturedContent?) -> Unit)

    /**
     * These suspend, so they must be called from a coroutine; on success each returns a non-null
     * value.
     */
    suspend fun listStoresAsync(): Result<List<StoreListItem>>
    suspend fun getStoreDetailAsync(storeId: String): Result<StoreListItem>
    suspend fun getStoreProductsAsync(storeId: String): Result<List<ProductListItem>>
    suspend fun getProductDetailAsync(productId: String): Result<ProductListItem>
    suspend fun getCategoriesAsync(businessId: String): Result<List<CategoryItem>>
    suspend fun searchProductsAsync(query: String): Result<List<ProductListItem>>
    suspend fun getFeaturedAsync(): Result<FeaturedContent>
}
