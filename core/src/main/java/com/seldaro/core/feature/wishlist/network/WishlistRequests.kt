/*
 * Serializable request bodies for creating, listing, updating and deleting wishlists and for
 * adding or removing items, with one reply type for all of them. Every request carries userId. The
 * reply payload holds either a single wishlist or a list, whichever the call answers.
 */
package com.seldaro.core.feature.wishlist.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.wishlist.model.Wishlist
import kotlinx.serialization.Serializable

@Serializable
data class CreateWishlistRequest(
    val userId: String = "",
    val businessId: String = "",
    val name: String = "",
    val isPublic: Boolean = false,
)

/**
 * Here businessId is nullable with a null default, so a retrieve can be sent without naming a
 * business.
 */
@Serializable
data class RetrieveWishlistsRequest(val userId: String = "", val businessId: String? = null)

@Serializable
data class UpdateWishlistRequest(
    val id: String = "",
    val userId: String = "",
    val name: String? = null,
    val isPublic: Boolean? = null,
)

@Serializable
data class DeleteWishlistRequest(val id: String = "", val userId: String = "")

/**
 * Price and targetPrice default to Money.ZERO, and the price alert is off unless it is set.
 */
@Serializable
data class AddWishlistItemRequest(
    val wishlistId: String = "",
    val userId: String = "",
    val productId: String = "",
    val productName: String = "",
    val imageUrl: String = "",
    val price: Money = Money.ZERO,
    val priceAlertEnabled: Boolean = false,
    val targetPrice: Money = Money.ZERO,
)

@Serializable
data class RemoveWishlistItemRequest(val wishlistId: String = "", val userId: String = "", val productId: String = "")

/** The wishlist a create, update or item change answers, or the wishlists a retrieve answers. */
@Serializable
data class WishlistPayload(val wishlist: Wishlist? = null, val wishlists: List<Wishlist> = emptyList())

@Serializable
data class WishlistResponse(val status: String = "", val message: String = "", val payload: WishlistPayload? = null)
