package com.seldaro.example.start

import com.seldaro.commerce.di.clearOnTenantSwitch
import com.seldaro.commerce.feature.platform.handler.PlatformHandler
import com.seldaro.commerce.feature.platform.network.IPlatformNetwork
import com.seldaro.commerce.feature.platform.network.PlatformNetwork
import com.seldaro.commerce.feature.platform.repository.PlatformRepository
import com.seldaro.commerce.feature.storeconfig.handler.StoreConfigHandler
import com.seldaro.commerce.feature.storeconfig.network.IStoreConfigNetwork
import com.seldaro.commerce.feature.storeconfig.network.StoreConfigNetwork
import com.seldaro.commerce.feature.storeconfig.repository.StoreConfigRepository
import com.seldaro.commerce.feature.favorite.network.FavoriteNetwork
import com.seldaro.commerce.feature.favorite.network.IFavoriteNetwork
import com.seldaro.commerce.feature.follow.network.FollowNetwork
import com.seldaro.commerce.feature.follow.network.IFollowNetwork
import com.seldaro.commerce.feature.follow.repository.FollowRepository
import com.seldaro.commerce.feature.wishlist.network.IWishlistNetwork
import com.seldaro.commerce.feature.wishlist.network.WishlistNetwork
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Store setup (group K), registered the way `di/CommerceModule.kt` registers it, until that
 * module can come into the build.
 */
val groupKModule = module {
    single<PlatformHandler> { PlatformHandler() }
    single<PlatformNetwork> { PlatformNetwork() } bind IPlatformNetwork::class
    single<PlatformRepository> { PlatformRepository().clearOnTenantSwitch { clear() } }
    single<StoreConfigHandler> { StoreConfigHandler() }
    single<StoreConfigNetwork> { StoreConfigNetwork() } bind IStoreConfigNetwork::class
    single<StoreConfigRepository> { StoreConfigRepository().clearOnTenantSwitch { clear() } }
    single<FavoriteNetwork> { FavoriteNetwork() } bind IFavoriteNetwork::class
    single<FollowNetwork> { FollowNetwork() } bind IFollowNetwork::class
    single<FollowRepository> { FollowRepository().clearOnTenantSwitch { clear() } }
    single<WishlistNetwork> { WishlistNetwork() } bind IWishlistNetwork::class
}
