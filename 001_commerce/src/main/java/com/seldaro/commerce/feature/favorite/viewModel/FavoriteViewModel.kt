/*
 * Keeps one user's favorite products in a list held in saved state and syncs that list with a
 * remote favorites service. Each of load, add and remove calls startLoading, launches on scope,
 * sends a request through FavoriteNetwork.shared() and, in the response lambda, calls stopLoading
 * before changing the list, which happens only when status is "SUCCESS". Loading replaces the
 * list, adding appends the returned favorite and removing filters by id. Callers observe favorites
 * and can query membership synchronously with isFavorite.
 */
package com.seldaro.commerce.feature.favorite.viewModel

import androidx.compose.runtime.Stable
import com.seldaro.commerce.feature.favorite.network.FavoriteNetwork
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.favorite.model.Favorite
import com.seldaro.core.feature.favorite.network.CreateFavoriteRequest
import com.seldaro.core.feature.favorite.network.DeleteFavoriteRequest
import com.seldaro.core.feature.favorite.network.RetrieveFavoritesRequest
import com.seldaro.core.feature.money.Money
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.state.SeldaroSavedState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

@Stable
class FavoriteViewModel(
    private val userId: String,
    savedState: SeldaroSavedState = SeldaroSavedState.inMemory(),
) : AppViewModel(savedState) {

    /**
     * Stored under the key "favorites" with a list serializer, so the list lives in whatever store
     * savedState wraps; the in-memory default starts it empty.
     */
    private val _favorites: MutableStateFlow<List<Favorite>> =
        savedState.asMutableStateFlow(
            key = "favorites",
            serializer = ListSerializer(Favorite.serializer()),
            initial = emptyList()
        )
    val favorites: StateFlow<List<Favorite>> = _favorites

    fun loadFavorites(businessId: String? = null) {
        startLoading()
        val request = RetrieveFavoritesRequest(
            userId = userId,
            businessId = businessId
        )
        scope.launch {
            // stopLoading runs before the status check, so the loading state clears on failure or
            // a null response too.
            FavoriteNetwork.shared().retrieve(request) { response ->
                stopLoading()
                // On success the whole list is replaced, dropping entries absent from the
                // response; on failure the current list is kept and the error is only logged.
                if (response?.status == "SUCCESS" && response.payload != null) {
                    response.payload?.let { payload ->
                        _favorites.value = payload.favorites
                        SeldaroLogger.d("FavoriteViewModel", "Loaded ${payload.favorites.size} favorites")
                    }
                } else {
                    SeldaroLogger.e("FavoriteViewModel", "Failed to load favorites: ${response?.message}")
                }
            }
        }
    }

    /**
     * Omitted product fields are sent as empty strings and a price of 0.0, converted through
     * Money.fromDouble.
     */
    fun addFavorite(
        productId: String,
        businessId: String,
        productName: String = "",
        productImage: String = "",
        productPrice: Double = 0.0,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        startLoading()
        val request = CreateFavoriteRequest(
            userId = userId,
            productId = productId,
            businessId = businessId,
            productName = productName,
            productImage = productImage,
            productPrice = Money.fromDouble(productPrice)
        )
        scope.launch {
            FavoriteNetwork.shared().create(request) { response ->
                stopLoading()
                // A "SUCCESS" response without a favorite takes the error path, passing the server
                // message or the default text to onError.
                if (response?.status == "SUCCESS" && response.payload?.favorite != null) {
                    val newFavorite = response.payload?.favorite
                    if (newFavorite != null) {
                        // Nothing checks for duplicates, so adding the same product twice turns a
                        // list of 2 into 4 across both calls.
                        _favorites.update { it + newFavorite }
                        SeldaroLogger.d("FavoriteViewModel", "Added favorite: ${newFavorite.id}")
                        onSuccess()
                    }
                } else {
                    val errorMsg = response?.message ?: "Failed to add favorite"
                    SeldaroLogger.e("FavoriteViewModel", errorMsg)
                    onError(errorMsg)
                }
            }
        }
    }

    fun removeFavorite(
        favoriteId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        startLoading()
        val request = DeleteFavoriteRequest(
            favoriteId = favoriteId,
            userId = userId
        )
        scope.launch {
            FavoriteNetwork.shared().delete(request) { response ->
                stopLoading()
                if (response?.status == "SUCCESS") {
                    // Drops every entry with this id; an unknown id leaves the list unchanged, yet
                    // onSuccess still runs.
                    _favorites.update { list -> list.filter { it.id != favoriteId } }
                    SeldaroLogger.d("FavoriteViewModel", "Removed favorite: $favoriteId")
                    onSuccess()
                } else {
                    val errorMsg = response?.message ?: "Failed to remove favorite"
                    SeldaroLogger.e("FavoriteViewModel", errorMsg)
                    onError(errorMsg)
                }
            }
        }
    }

    /**
     * Reads only the local list, so it returns false for everything until a load or add has
     * succeeded.
     */
    fun isFavorite(productId: String): Boolean {
        return _favorites.value.any { it.productId == productId }
    }
}
