/*
 * Declares six wishlist operations: create, retrieve, update and delete a wishlist, and add or
 * remove an item. Every method is suspend yet still reports through onResult. All six share the
 * nullable WishlistResponse type, so callers must call them from a coroutine and check for a null
 * response in the callback.
 */
package com.seldaro.commerce.feature.wishlist.network

import com.seldaro.core.feature.wishlist.network.AddWishlistItemRequest
import com.seldaro.core.feature.wishlist.network.CreateWishlistRequest
import com.seldaro.core.feature.wishlist.network.DeleteWishlistRequest
import com.seldaro.core.feature.wishlist.network.RemoveWishlistItemRequest
import com.seldaro.core.feature.wishlist.network.RetrieveWishlistsRequest
import com.seldaro.core.feature.wishlist.network.UpdateWishlistRequest
import com.seldaro.core.feature.wishlist.network.WishlistResponse

interface IWishlistNetwork {
    suspend fun create(request: CreateWishlistRequest, onResult: (response: WishlistResponse?) -> Unit)
    suspend fun retrieve(request: RetrieveWishlistsRequest, onResult: (response: WishlistResponse?) -> Unit)
    suspend fun update(request: UpdateWishlistRequest, onResult: (response: WishlistResponse?) -> Unit)
    suspend fun delete(request: DeleteWishlistRequest, onResult: (response: WishlistResponse?) -> Unit)
    suspend fun addItem(request: AddWishlistItemRequest, onResult: (response: WishlistResponse?) -> Unit)
    suspend fun removeItem(request: RemoveWishlistItemRequest, onResult: (response: WishlistResponse?) -> Unit)
}
