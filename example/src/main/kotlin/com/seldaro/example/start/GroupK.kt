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
import com.seldaro.commerce.feature.storehours.handler.SpecialHoursHandler
import com.seldaro.commerce.feature.storehours.handler.StoreAvailabilityChecker
import com.seldaro.commerce.feature.storehours.handler.StoreHolidayHandler
import com.seldaro.commerce.feature.storehours.handler.StoreHoursHandler
import com.seldaro.commerce.feature.storehours.network.ISpecialHoursNetwork
import com.seldaro.commerce.feature.storehours.network.IStoreHolidayNetwork
import com.seldaro.commerce.feature.storehours.network.IStoreHoursNetwork
import com.seldaro.commerce.feature.storehours.network.SpecialHoursNetwork
import com.seldaro.commerce.feature.storehours.network.StoreHolidayNetwork
import com.seldaro.commerce.feature.storehours.network.StoreHoursNetwork
import com.seldaro.commerce.feature.storehours.repository.SpecialHoursRepository
import com.seldaro.commerce.feature.storehours.repository.StoreHolidayRepository
import com.seldaro.commerce.feature.storehours.repository.StoreHoursRepository
import com.seldaro.commerce.feature.storefront.handler.StorefrontHandler
import com.seldaro.commerce.feature.storefront.network.IStorefrontNetwork
import com.seldaro.commerce.feature.storefront.network.StorefrontNetwork
import com.seldaro.commerce.feature.storefront.repository.StorefrontRepository
import com.seldaro.commerce.feature.address.handler.AddressHandler
import com.seldaro.commerce.feature.address.network.AddressNetwork
import com.seldaro.commerce.feature.address.network.IAddressNetwork
import com.seldaro.commerce.feature.address.repository.AddressRepository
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
    single<StoreHoursHandler> { StoreHoursHandler() }
    single<StoreHoursNetwork> { StoreHoursNetwork() } bind IStoreHoursNetwork::class
    single<StoreHoursRepository> { StoreHoursRepository().clearOnTenantSwitch { clear() } }
    single<StoreHolidayHandler> { StoreHolidayHandler() }
    single<StoreHolidayNetwork> { StoreHolidayNetwork() } bind IStoreHolidayNetwork::class
    single<StoreHolidayRepository> { StoreHolidayRepository().clearOnTenantSwitch { clear() } }
    single<SpecialHoursHandler> { SpecialHoursHandler() }
    single<SpecialHoursNetwork> { SpecialHoursNetwork() } bind ISpecialHoursNetwork::class
    single<SpecialHoursRepository> { SpecialHoursRepository().clearOnTenantSwitch { clear() } }
    single<StoreAvailabilityChecker> { StoreAvailabilityChecker() }
    single<StorefrontHandler> { StorefrontHandler() }
    single<StorefrontNetwork> { StorefrontNetwork() } bind IStorefrontNetwork::class
    single<StorefrontRepository> { StorefrontRepository().clearOnTenantSwitch { clear() } }
    single<AddressHandler> { AddressHandler() }
    single<AddressRepository> { AddressRepository().clearOnTenantSwitch { clear() } }
    single<AddressNetwork> { AddressNetwork() } bind IAddressNetwork::class
}
