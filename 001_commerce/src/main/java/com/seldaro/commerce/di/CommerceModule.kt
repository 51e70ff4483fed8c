package com.seldaro.commerce.di

import com.seldaro.commerce.feature.SetupFeature
import com.seldaro.commerce.feature.address.handler.AddressHandler
import com.seldaro.commerce.feature.address.network.AddressNetwork
import com.seldaro.commerce.feature.address.repository.AddressRepository
import com.seldaro.commerce.feature.document.handler.DocumentPrintHandler
import com.seldaro.commerce.feature.favorite.network.FavoriteNetwork
import com.seldaro.commerce.feature.follow.network.FollowNetwork
import com.seldaro.commerce.feature.follow.repository.FollowRepository
import com.seldaro.commerce.feature.invoice.handler.InvoiceHandler
import com.seldaro.commerce.feature.invoice.network.InvoiceNetwork
import com.seldaro.commerce.feature.invoice.repository.InvoiceRepository
import com.seldaro.commerce.feature.platform.handler.PlatformHandler
import com.seldaro.commerce.feature.platform.network.PlatformNetwork
import com.seldaro.commerce.feature.platform.repository.PlatformRepository
import com.seldaro.commerce.feature.setup.network.SetupNetwork
import com.seldaro.commerce.feature.shipping.handler.ShippingConfigHandler
import com.seldaro.commerce.feature.shipping.network.ShippingConfigNetwork
import com.seldaro.commerce.feature.storeconfig.handler.StoreConfigHandler
import com.seldaro.commerce.feature.storeconfig.network.StoreConfigNetwork
import com.seldaro.commerce.feature.storeconfig.repository.StoreConfigRepository
import com.seldaro.commerce.feature.storefront.handler.StorefrontHandler
import com.seldaro.commerce.feature.storefront.network.StorefrontNetwork
import com.seldaro.commerce.feature.storefront.repository.StorefrontRepository
import com.seldaro.commerce.feature.storehours.handler.SpecialHoursHandler
import com.seldaro.commerce.feature.storehours.handler.StoreAvailabilityChecker
import com.seldaro.commerce.feature.storehours.handler.StoreHolidayHandler
import com.seldaro.commerce.feature.storehours.handler.StoreHoursHandler
import com.seldaro.commerce.feature.storehours.network.SpecialHoursNetwork
import com.seldaro.commerce.feature.storehours.network.StoreHolidayNetwork
import com.seldaro.commerce.feature.storehours.network.StoreHoursNetwork
import com.seldaro.commerce.feature.storehours.repository.SpecialHoursRepository
import com.seldaro.commerce.feature.storehours.repository.StoreHolidayRepository
import com.seldaro.commerce.feature.storehours.repository.StoreHoursRepository

import org.koin.core.module.Module
import org.koin.dsl.module

// Singletons for the commerce features; tenant-scoped repositories are cleared
// whenever the active tenant switches.
val commerceModule: Module = module {
    // Each single is built once, on first lookup, and that same instance is returned on every
    // later lookup. Because of this, a repository's tenant-switch hook is attached only when that
    // repository is first resolved. Every constructor here takes no arguments, so the order of
    // these lines does not matter.
    single<SetupFeature> { SetupFeature() }
    single<SetupNetwork> { SetupNetwork() }
    single<PlatformHandler> { PlatformHandler() }
    single<PlatformNetwork> { PlatformNetwork() }
    // The lambda's result is what Koin registers, so clearOnTenantSwitch must return a
    // PlatformRepository. The { clear() } hook runs against that instance. A new tenant-scoped
    // repository needs this same wrapping, or it will keep the previous tenant's data after a
    // switch.
    single<PlatformRepository> { PlatformRepository().clearOnTenantSwitch { clear() } }
    single<AddressHandler> { AddressHandler() }
    single<AddressRepository> { AddressRepository().clearOnTenantSwitch { clear() } }
    single<AddressNetwork> { AddressNetwork() }
    single<InvoiceHandler> { InvoiceHandler() }
    single<InvoiceRepository> { InvoiceRepository().clearOnTenantSwitch { clear() } }
    single<InvoiceNetwork> { InvoiceNetwork() }
    single<DocumentPrintHandler> { DocumentPrintHandler() }
    single<FavoriteNetwork> { FavoriteNetwork() }
    single<FollowNetwork> { FollowNetwork() }
    single<FollowRepository> { FollowRepository().clearOnTenantSwitch { clear() } }
    single<StoreConfigHandler> { StoreConfigHandler() }
    single<StoreConfigNetwork> { StoreConfigNetwork() }
    single<StoreConfigRepository> { StoreConfigRepository().clearOnTenantSwitch { clear() } }
    single<StorefrontHandler> { StorefrontHandler() }
    single<StorefrontNetwork> { StorefrontNetwork() }
    single<StorefrontRepository> { StorefrontRepository().clearOnTenantSwitch { clear() } }
    single<StoreHoursHandler> { StoreHoursHandler() }
    single<StoreHoursNetwork> { StoreHoursNetwork() }
    single<StoreHoursRepository> { StoreHoursRepository().clearOnTenantSwitch { clear() } }
    single<StoreHolidayHandler> { StoreHolidayHandler() }
    single<StoreHolidayNetwork> { StoreHolidayNetwork() }
    single<StoreHolidayRepository> { StoreHolidayRepository().clearOnTenantSwitch { clear() } }
    single<SpecialHoursHandler> { SpecialHoursHandler() }
    single<SpecialHoursNetwork> { SpecialHoursNetwork() }
    single<SpecialHoursRepository> { SpecialHoursRepository().clearOnTenantSwitch { clear() } }
    // This checker is registered without the tenant-switch wrapping. Any state it keeps is not
    // cleared by the hook used for the repositories.
    single<StoreAvailabilityChecker> { StoreAvailabilityChecker() }
    single<ShippingConfigHandler> { ShippingConfigHandler() }
    single<ShippingConfigNetwork> { ShippingConfigNetwork() }
}
