/*
 * Holds one user's wishlists and the currently selected wishlist in flows backed by savedState,
 * and sends load, create, update, delete, add-item and remove-item requests through the shared
 * WishlistNetwork. Every request method calls startLoading, launches on scope, and calls
 * stopLoading first inside the response callback, whichever branch follows. On a "SUCCESS" status
 * the local state is patched from the response: load replaces the whole list, create appends,
 * update, add and remove replace the entry with a matching id, and delete filters it out. Failures
 * are logged and, except in loadWishlists, passed to onError. selectWishlist and isInWishlist only
 * read or write local state.
 */
package com.seldaro.commerce.feature.wishlist.viewModel

import androidx.compose.runtime.Stable

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.wishlist.model.Wishlist
import com.seldaro.core.feature.wishlist.network.AddWishlistItemRequest
import com.seldaro.core.feature.wishlist.network.CreateWishlistRequest
import com.seldaro.core.feature.wishlist.network.DeleteWishlistRequest
import com.seldaro.core.feature.wishlist.network.RemoveWishlistItemRequest
import com.seldaro.core.feature.wishlist.network.RetrieveWishlistsRequest
import com.seldaro.core.feature.wishlist.network.UpdateWishlistRequest
import com.seldaro.core.state.SeldaroSavedState
import com.seldaro.commerce.feature.wishlist.network.WishlistNetwork
import com.seldaro.core.log.SeldaroLogger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

@Stable
class WishlistViewModel(
    private val userId: String,
    savedState: SeldaroSavedState = SeldaroSavedState.inMemory(),
) : AppViewModel(savedState) {
    /**
     * Stored in savedState under the key "wishlists" with a list serializer, and empty when
     * nothing is stored; only the response callbacks below write it.
     */
    private val _wishlists: MutableStateFlow<List<Wishlist>> = savedState.asMutableStateFlow(
        "wishlists",
        ListSerializer(Wishlist.serializer()),
        emptyList()
    )
    /**
     * Read-only view, so callers observe the list but change it only through this class's methods.
     */
    val wishlists: StateFlow<List<Wishlist>> = _wishlists

    /**
     * Nullable selection under the key "selectedWishlist". Update, add, remove and delete keep it
     * in step with the list only when its id equals the affected wishlistId.
     */
    private val _selectedWishlist: MutableStateFlow<Wishlist?> = savedState.asMutableStateFlowNullable(
        "selectedWishlist",
        Wishlist.serializer(),
        null
    )
    val selectedWishlist: StateFlow<Wishlist?> = _selectedWishlist

    /**
     * The null default for businessId is passed into the request unchanged. On success the list is
     * replaced, not merged. On failure the existing list is kept and there is no callback to
     * notify the caller.
     */
    fun loadWishlists(businessId: String? = null) {
        startLoading()
        val request = RetrieveWishlistsRequest(userId, businessId)
        scope.launch {
            WishlistNetwork.shared().retrieve(request) { response ->
                stopLoading()

                // A null response fails the safe-call status check and takes the error branch, so
                // a missing response never touches state.
                if (response?.status == "SUCCESS" && response.payload != null) {
                    response.payload?.let { payload ->
                        _wishlists.value = payload.wishlists
                        SeldaroLogger.d(
                            tag = "WishlistViewModel",
                            message = "Loaded ${payload.wishlists.size} wishlists"
                        )
                    }
                } else {
                    SeldaroLogger.e(
                        tag = "WishlistViewModel",
                        message = "Failed to load wishlists: ${response?.message}"
                    )
                }
            }
        }
    }

    /**
     * On success the server-returned wishlist is appended to the end of the list and handed to
     * onSuccess; it is not selected automatically.
     */
    fun createWishlist(
        businessId: String,
        name: String = "My Wishlist",
        isPublic: Boolean = false,
        onSuccess: (Wishlist) -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        startLoading()
        val request = CreateWishlistRequest(
            userId = userId,
            businessId = businessId,
            name = name,
            isPublic = isPublic
        )
        scope.launch {
            WishlistNetwork.shared().create(request) { response ->
                stopLoading()

                // Both the status and a non-null payload wishlist are required. A "SUCCESS"
                // without a wishlist goes to onError with the server message, or the fallback if
                // that is null.
                if (response?.status == "SUCCESS" && response.payload?.wishlist != null) {
                    response.payload?.wishlist?.let { wishlist ->
                        _wishlists.value = _wishlists.value + wishlist
                        SeldaroLogger.d(
                            tag = "WishlistViewModel",
                            message = "Created wishlist: ${wishlist.id}"
                        )
                        onSuccess(wishlist)
                    }
                } else {
                    val errorMsg = response?.message ?: "Failed to create wishlist"
                    SeldaroLogger.e(tag = "WishlistViewModel", message = errorMsg)
                    onError(errorMsg)
                }
            }
        }
    }

    /**
     * A null name or isPublic is sent as null in the request.
     */
    fun updateWishlist(
        wishlistId: String,
        name: String? = null,
        isPublic: Boolean? = null,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        startLoading()
        val request = UpdateWishlistRequest(
            id = wishlistId,
            userId = userId,
            name = name,
            isPublic = isPublic
        )
        scope.launch {
            WishlistNetwork.shared().update(request) { response ->
                stopLoading()

                if (response?.status == "SUCCESS" && response.payload?.wishlist != null) {
                    response.payload?.wishlist?.let { wishlist ->
                        _wishlists.value = _wishlists.value.map {
                            if (it.id == wishlistId) wishlist else it
                        }
                        // The selection is refreshed here too; without this, a screen showing the
                        // selected wishlist would keep the old copy.
                        if (_selectedWishlist.value?.id == wishlistId) {
                            _selectedWishlist.value = wishlist
                        }
                        SeldaroLogger.d(
                            tag = "WishlistViewModel",
                            message = "Updated wishlist: $wishlistId"
                        )
                        onSuccess()
                    }
                } else {
                    val errorMsg = response?.message ?: "Failed to update wishlist"
                    SeldaroLogger.e(tag = "WishlistViewModel", message = errorMsg)
                    onError(errorMsg)
                }
            }
        }
    }

    fun deleteWishlist(
        wishlistId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        startLoading()
        val request = DeleteWishlistRequest(
            id = wishlistId,
            userId = userId
        )
        scope.launch {
            WishlistNetwork.shared().delete(request) { response ->
                stopLoading()

                // Delete succeeds on status alone with no payload needed. The filter drops every
                // entry with this id, and a matching selection is cleared to null.
                if (response?.status == "SUCCESS") {
                    _wishlists.value = _wishlists.value.filter { it.id != wishlistId }
                    if (_selectedWishlist.value?.id == wishlistId) {
                        _selectedWishlist.value = null
                    }
                    SeldaroLogger.d(
                        tag = "WishlistViewModel",
                        message = "Deleted wishlist: $wishlistId"
                    )
                    onSuccess()
                } else {
                    val errorMsg = response?.message ?: "Failed to delete wishlist"
                    SeldaroLogger.e(tag = "WishlistViewModel", message = errorMsg)
                    onError(errorMsg)
                }
            }
        }
    }

    /**
     * price and targetPrice arrive as doubles and go through Money.fromDouble. The defaults send
     * zero amounts, and targetPrice is sent even when priceAlertEnabled is false.
     */
    fun addItem(
        wishlistId: String,
        productId: String,
        productName: String = "",
        imageUrl: String = "",
        price: Double = 0.0,
        priceAlertEnabled: Boolean = false,
        targetPrice: Double = 0.0,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        startLoading()
        val request = AddWishlistItemRequest(
            wishlistId = wishlistId,
            userId = userId,
            productId = productId,
            productName = productName,
            imageUrl = imageUrl,
            price = Money.fromDouble(price),
            priceAlertEnabled = priceAlertEnabled,
            targetPrice = Money.fromDouble(targetPrice)
        )
        scope.launch {
            WishlistNetwork.shared().addItem(request) { response ->
                stopLoading()

                if (response?.status == "SUCCESS" && response.payload?.wishlist != null) {
                    // The server returns the whole wishlist after the add, and it replaces the
                    // local copy, so the item list mirrors the server rather than a local insert.
                    response.payload?.wishlist?.let { wishlist ->
                        _wishlists.value = _wishlists.value.map {
                            if (it.id == wishlistId) wishlist else it
                        }
                        if (_selectedWishlist.value?.id == wishlistId) {
                            _selectedWishlist.value = wishlist
                        }
                        SeldaroLogger.d(
                            tag = "WishlistViewModel",
                            message = "Added item to wishlist: $wishlistId"
                        )
                        onSuccess()
                    }
                } else {
                    val errorMsg = response?.message ?: "Failed to add item"
                    SeldaroLogger.e(tag = "WishlistViewModel", message = errorMsg)
                    onError(errorMsg)
                }
            }
        }
    }

    /**
     * The item is identified only by productId within the given wishlist.
     */
    fun removeItem(
        wishlistId: String,
        productId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        startLoading()
        val request = RemoveWishlistItemRequest(
            wishlistId = wishlistId,
            userId = userId,
            productId = productId
        )
        scope.launch {
            WishlistNetwork.shared().removeItem(request) { response ->
                stopLoading()

                // As with add, the local copy is replaced by the server's wishlist, so the item
                // vanishes locally only once the server confirms.
                if (response?.status == "SUCCESS" && response.payload?.wishlist != null) {
                    response.payload?.wishlist?.let { wishlist ->
                        _wishlists.value = _wishlists.value.map {
                            if (it.id == wishlistId) wishlist else it
                        }
                        if (_selectedWishlist.value?.id == wishlistId) {
                            _selectedWishlist.value = wishlist
                        }
                        SeldaroLogger.d(
                            tag = "WishlistViewModel",
                            message = "Removed item from wishlist: $wishlistId"
                        )
                        onSuccess()
                    }
                } else {
                    val errorMsg = response?.message ?: "Failed to remove item"
                    SeldaroLogger.e(tag = "WishlistViewModel", message = errorMsg)
                    onError(errorMsg)
                }
            }
        }
    }

    /**
     * Sets the selection directly with no request and no check that the wishlist is in the list;
     * passing null clears it.
     */
    fun selectWishlist(wishlist: Wishlist?) {
        _selectedWishlist.value = wishlist
    }

    /**
     * Reads only the cached list, so it reflects the last successful response. It returns false
     * when the wishlist id is unknown, its items are null, or no item matches: for a wishlist with
     * products p1 and p2, asking for p3 gives false.
     */
    fun isInWishlist(wishlistId: String, productId: String): Boolean {
        val wishlist = _wishlists.value.find { it.id == wishlistId }
        return wishlist?.items?.any { it.productId == productId } ?: false
    }
}
