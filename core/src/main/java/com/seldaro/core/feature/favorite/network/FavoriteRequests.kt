/*
 * Request bodies and the reply envelope for favourites: create, list and delete. Replies share one
 * payload type holding either a single favourite or a list.
 */
package com.seldaro.core.feature.favorite.network

import com.seldaro.core.feature.favorite.model.Favorite
import com.seldaro.core.feature.money.Money
import kotlinx.serialization.Serializable

/**
 * The product's name, image and price are sent with the create; price defaults to Money.ZERO.
 */
@Serializable
data class CreateFavoriteRequest(
    val userId: String = "",
    val productId: String = "",
    val businessId: String = "",
    val productName: String = "",
    val productImage: String = "",
    val productPrice: Money = Money.ZERO,
)

/**
 * businessId is optional here; userId is not.
 */
@Serializable
data class RetrieveFavoritesRequest(val userId: String = "", val businessId: String? = null)

@Serializable
data class DeleteFavoriteRequest(val favoriteId: String = "", val userId: String = "")

/** The favourite a create answers, or the favourites a retrieve answers. */
@Serializable
data class FavoritePayload(val favorite: Favorite? = null, val favorites: List<Favorite> = emptyList())

/**
 * Callers read favorite or favorites from the payload, depending on the call.
 */
@Serializable
data class FavoriteResponse(val status: String = "", val message: String = "", val payload: FavoritePayload? = null)
