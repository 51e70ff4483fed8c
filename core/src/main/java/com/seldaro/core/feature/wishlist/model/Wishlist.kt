/*
 * Serializable wishlist of one user and business, with a name, a public flag and items that each
 * hold a product id, a name and a Money price.
 */
package com.seldaro.core.feature.wishlist.model

import com.seldaro.core.feature.money.Money
import kotlinx.serialization.Serializable

@Serializable
data class Wishlist(
    val id: String = "",
    val userId: String = "",
    val businessId: String = "",
    val name: String = "",
    val isPublic: Boolean = false,
    val items: List<WishlistItem> = emptyList(),
)

@Serializable
data class WishlistItem(val productId: String = "", val productName: String = "", val price: Money = Money.ZERO)
