package com.seldaro.commerce.feature.favorite.network

import com.seldaro.core.feature.favorite.network.CreateFavoriteRequest
import com.seldaro.core.feature.favorite.network.DeleteFavoriteRequest
import com.seldaro.core.feature.favorite.network.FavoriteResponse
import com.seldaro.core.feature.favorite.network.RetrieveFavoritesRequest

/** Each call hands its outcome, or null on any failure, to an onResult callback. */
interface IFavoriteNetwork {
    suspend fun create(request: CreateFavoriteRequest, onResult: (FavoriteResponse?) -> Unit)
    suspend fun retrieve(request: RetrieveFavoritesRequest, onResult: (FavoriteResponse?) -> Unit)
    suspend fun delete(request: DeleteFavoriteRequest, onResult: (FavoriteResponse?) -> Unit)
}
