/*
 * Serializable storefront view models: stores, categories, products and a FeaturedContent bundle
 * of all three lists. ProductListItem carries currency as a plain String beside its Money prices,
 * and inStock is true by default.
 */
package com.seldaro.core.feature.storefront.model

import com.seldaro.core.feature.money.Money
import kotlinx.serialization.Serializable

/** A store as the public storefront lists it. */
@Serializable
data class StoreListItem(val id: String = "", val name: String = "", val businessId: String = "")

/**
 * A category reduced to id and name, with no business or store scope.
 */
@Serializable
data class CategoryItem(val id: String = "", val name: String = "")

/** A product as the storefront shows it; prices in [Money]. */
@Serializable
data class ProductListItem(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val imageUrl: String = "",
    val price: Money = Money.ZERO,
    val salePrice: Money = Money.ZERO,
    val currency: String = "",
    val storeId: String = "",
    val storeName: String = "",
    val category: String = "",
    val inStock: Boolean = true,
    val rating: Double = 0.0,
)

/**
 * Each list defaults to empty, so a missing section decodes as an empty list.
 */
@Serializable
data class FeaturedContent(
    val featuredStores: List<StoreListItem> = emptyList(),
    val featuredProducts: List<ProductListItem> = emptyList(),
    val categories: List<CategoryItem> = emptyList(),
)
