/*
 * Registers the commerce feature objects with Koin as single definitions, so each class is built
 * lazily on first lookup and the same instance is handed back on every later lookup in that Koin
 * container. Most network classes and several repositories are also bound to an interface, so
 * callers can ask for either type and get the same object. Every repository is passed through
 * clearOnTenantSwitch with a { clear() } block before it becomes the singleton. Through includes,
 * loading commerceModule also loads five commerce sub-modules and the core transaction and wallet
 * modules. Every constructor here is called with no arguments, so no dependencies are injected
 * through this module's definitions.
 */
package com.seldaro.commerce.di

import com.seldaro.commerce.feature.SetupFeature
import com.seldaro.commerce.feature.address.handler.AddressHandler
import com.seldaro.commerce.feature.address.network.AddressNetwork
import com.seldaro.commerce.feature.address.network.IAddressNetwork
import com.seldaro.commerce.feature.address.repository.AddressRepository
import com.seldaro.commerce.feature.analytics.handler.CommerceAnalyticsHandler
import com.seldaro.commerce.feature.analytics.handler.DashboardAnalyticsHandler
import com.seldaro.commerce.feature.analytics.network.CommerceAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.network.DashboardAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.network.IDashboardAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.repository.DashboardAnalyticsRepository
import com.seldaro.commerce.feature.appbuild.network.AppBuildNetwork
import com.seldaro.commerce.feature.appbuild.network.IAppBuildNetwork
import com.seldaro.commerce.feature.appbuild.network.IStoreFcmConfigNetwork
import com.seldaro.commerce.feature.appbuild.network.StoreFcmConfigNetwork
import com.seldaro.commerce.feature.compliance.handler.ComplianceHandler
import com.seldaro.commerce.feature.compliance.network.ComplianceNetwork
import com.seldaro.commerce.feature.compliance.network.IComplianceNetwork
import com.seldaro.commerce.feature.compliance.repository.ComplianceRepository
import com.seldaro.commerce.feature.coupon.handler.CouponCodeCommerceHandler
import com.seldaro.commerce.feature.dataio.network.DataIONetwork
import com.seldaro.commerce.feature.dataio.network.IDataIONetwork
import com.seldaro.commerce.feature.delivery.handler.DeliveryTrackingHandler
import com.seldaro.commerce.feature.document.handler.DocumentGenerationHandler
import com.seldaro.commerce.feature.document.handler.DocumentPrintHandler
import com.seldaro.commerce.feature.email.handler.EmailMarketingHandler
import com.seldaro.commerce.feature.email.network.EmailMarketingNetwork
import com.seldaro.commerce.feature.email.network.EmailNetwork
import com.seldaro.commerce.feature.email.network.IEmailMarketingNetwork
import com.seldaro.commerce.feature.email.network.IEmailNetwork
import com.seldaro.commerce.feature.email.repository.EmailMarketingRepository
import com.seldaro.commerce.feature.email.repository.IEmailMarketingRepository
import com.seldaro.commerce.feature.experiment.handler.ExperimentHandler
import com.seldaro.commerce.feature.experiment.network.ExperimentNetwork
import com.seldaro.commerce.feature.experiment.network.FeatureFlagNetwork
import com.seldaro.commerce.feature.experiment.network.IExperimentNetwork
import com.seldaro.commerce.feature.experiment.network.IFeatureFlagNetwork
import com.seldaro.commerce.feature.experiment.repository.ExperimentRepository
import com.seldaro.commerce.feature.experiment.repository.IExperimentRepository
import com.seldaro.commerce.feature.favorite.network.FavoriteNetwork
import com.seldaro.commerce.feature.favorite.network.IFavoriteNetwork
import com.seldaro.commerce.feature.follow.network.FollowNetwork
import com.seldaro.commerce.feature.follow.network.IFollowNetwork
import com.seldaro.commerce.feature.follow.repository.FollowRepository
import com.seldaro.commerce.feature.invoice.handler.InvoiceHandler
import com.seldaro.commerce.feature.invoice.network.IInvoiceNetwork
import com.seldaro.commerce.feature.invoice.network.InvoiceNetwork
import com.seldaro.commerce.feature.invoice.repository.IInvoiceRepository
import com.seldaro.commerce.feature.invoice.repository.InvoiceRepository
import com.seldaro.commerce.feature.platform.handler.PlatformHandler
import com.seldaro.commerce.feature.platform.network.IPlatformNetwork
import com.seldaro.commerce.feature.platform.network.PlatformNetwork
import com.seldaro.commerce.feature.platform.repository.PlatformRepository
import com.seldaro.commerce.feature.returnpolicy.handler.ReturnPolicyHandler
import com.seldaro.commerce.feature.returnpolicy.network.IReturnPolicyNetwork
import com.seldaro.commerce.feature.returnpolicy.network.ReturnPolicyNetwork
import com.seldaro.commerce.feature.returnpolicy.repository.ReturnPolicyRepository
import com.seldaro.commerce.feature.setup.network.ISetupNetwork
import com.seldaro.commerce.feature.setup.network.SetupNetwork
import com.seldaro.commerce.feature.shipping.handler.ShippingConfigHandler
import com.seldaro.commerce.feature.shipping.network.IShippingConfigNetwork
import com.seldaro.commerce.feature.shipping.network.ShippingConfigNetwork
import com.seldaro.commerce.feature.shipping.repository.ShippingConfigRepository
import com.seldaro.commerce.feature.storeconfig.handler.StoreConfigHandler
import com.seldaro.commerce.feature.storeconfig.network.IStoreConfigNetwork
import com.seldaro.commerce.feature.storeconfig.network.StoreConfigNetwork
import com.seldaro.commerce.feature.storeconfig.repository.StoreConfigRepository
import com.seldaro.commerce.feature.storefront.handler.StorefrontHandler
import com.seldaro.commerce.feature.storefront.network.IStorefrontNetwork
import com.seldaro.commerce.feature.storefront.network.StorefrontNetwork
import com.seldaro.commerce.feature.storefront.repository.StorefrontRepository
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
import com.seldaro.commerce.feature.support.handler.SupportHandler
import com.seldaro.commerce.feature.support.network.ISupportNetwork
import com.seldaro.commerce.feature.support.network.SupportNetwork
import com.seldaro.commerce.feature.support.repository.ISupportRepository
import com.seldaro.commerce.feature.support.repository.SupportRepository
import com.seldaro.commerce.feature.whatsapp.handler.WhatsAppHandler
import com.seldaro.commerce.feature.whatsapp.network.IWhatsBaseNetwork
import com.seldaro.commerce.feature.whatsapp.network.WhatsBaseNetwork
import com.seldaro.commerce.feature.whatsapp.repository.IWhatsAppRepository
import com.seldaro.commerce.feature.whatsapp.repository.WhatsAppRepository
import com.seldaro.commerce.feature.wishlist.network.IWishlistNetwork
import com.seldaro.commerce.feature.wishlist.network.WishlistNetwork
import com.seldaro.core.feature.document.network.DocumentNetwork
import com.seldaro.core.feature.transaction.di.transactionModule
import com.seldaro.core.feature.wallet.di.walletModule
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

// Singletons for the commerce features; tenant-scoped repositories are cleared
// whenever the active tenant switches.
val commerceModule: Module = module {
    // Sub-modules
    includes(inventoryModule, orderModule, paymentModule, promotionModule, notificationModule)

    // Core sub-modules
    includes(transactionModule, walletModule)

    // Registered under its own class only, with no interface binding, so code must request
    // SetupFeature itself to resolve it.
    single<SetupFeature> { SetupFeature() }
    // bind ISetupNetwork::class adds a second lookup key for the same singleton:
    // get<SetupNetwork>() and get<ISetupNetwork>() return one object, so any state it holds is
    // shared by callers of both types.
    single<SetupNetwork> { SetupNetwork() } bind ISetupNetwork::class
    single<PlatformHandler> { PlatformHandler() }
    single<PlatformNetwork> { PlatformNetwork() } bind IPlatformNetwork::class
    // Because the definition is typed PlatformRepository, clearOnTenantSwitch must return a
    // PlatformRepository for this to compile, and that returned value is what Koin stores as the
    // singleton.
    single<PlatformRepository> { PlatformRepository().clearOnTenantSwitch { clear() } }
    single<AddressHandler> { AddressHandler() }
    // Order inside the module does not decide creation order: Koin builds each single only when it
    // is first requested, so placing the repository above its network here has no effect on which
    // one exists first.
    single<AddressRepository> { AddressRepository().clearOnTenantSwitch { clear() } }
    single<AddressNetwork> { AddressNetwork() } bind IAddressNetwork::class
    single<InvoiceHandler> { InvoiceHandler() }
    // Unlike the platform and address repositories, this one is also bound to IInvoiceRepository,
    // so code depending on the interface receives the same instance that the tenant-switch block
    // was set up on.
    single<InvoiceRepository> { InvoiceRepository().clearOnTenantSwitch { clear() } } bind IInvoiceRepository::class
    single<InvoiceNetwork> { InvoiceNetwork() } bind IInvoiceNetwork::class
    // Registered alone: no print network or print repository is defined in this module.
    single<DocumentPrintHandler> { DocumentPrintHandler() }
    // The favorite feature has only a network here, with no handler or repository definition
    // alongside it.
    single<FavoriteNetwork> { FavoriteNetwork() } bind IFavoriteNetwork::class
    single<FollowNetwork> { FollowNetwork() } bind IFollowNetwork::class
    // The follow feature has a network and a repository but no handler definition in this module.
    single<FollowRepository> { FollowRepository().clearOnTenantSwitch { clear() } }
    single<StoreConfigHandler> { StoreConfigHandler() }
    single<StoreConfigNetwork> { StoreConfigNetwork() } bind IStoreConfigNetwork::class
    single<StoreConfigRepository> { StoreConfigRepository().clearOnTenantSwitch { clear() } }
    single<StorefrontHandler> { StorefrontHandler() }
    single<StorefrontNetwork> { StorefrontNetwork() } bind IStorefrontNetwork::class
    single<StorefrontRepository> { StorefrontRepository().clearOnTenantSwitch { clear() } }
    // Store hours, store holidays and special hours each follow the same pattern of a plain
    // handler, a network bound to its interface, and a repository wrapped with
    // clearOnTenantSwitch. Keeping all three parts when adding a similar feature keeps interface
    // lookups and tenant clearing consistent with the rest.
    single<StoreHoursHandler> { StoreHoursHandler() }
    single<StoreHoursNetwork> { StoreHoursNetwork() } bind IStoreHoursNetwork::class
    single<StoreHoursRepository> { StoreHoursRepository().clearOnTenantSwitch { clear() } }
    single<StoreHolidayHandler> { StoreHolidayHandler() }
    single<StoreHolidayNetwork> { StoreHolidayNetwork() } bind IStoreHolidayNetwork::class
    single<StoreHolidayRepository> { StoreHolidayRepository().clearOnTenantSwitch { clear() } }
    single<SpecialHoursHandler> { SpecialHoursHandler() }
    single<SpecialHoursNetwork> { SpecialHoursNetwork() } bind ISpecialHoursNetwork::class
    single<SpecialHoursRepository> { SpecialHoursRepository().clearOnTenantSwitch { clear() } }
    // StoreAvailabilityChecker is a plain singleton with no interface binding and no tenant-switch
    // block of its own in this module.
    single<StoreAvailabilityChecker> { StoreAvailabilityChecker() }
    single<ShippingConfigHandler> { ShippingConfigHandler() }
    // WooCommShippingNetwork is a typealias of ShippingConfigNetwork: this one single serves both.
    single<ShippingConfigNetwork> { ShippingConfigNetwork() } bind IShippingConfigNetwork::class
    // The shipping repository is resolvable only by its concrete class, because it has no
    // interface binding.
    single<ShippingConfigRepository> { ShippingConfigRepository().clearOnTenantSwitch { clear() } }

    // Returns & Refund Policy
    single<ReturnPolicyHandler> { ReturnPolicyHandler() }
    single<ReturnPolicyNetwork> { ReturnPolicyNetwork() } bind IReturnPolicyNetwork::class
    // Like the other commerce repositories, the return-policy repository is resolved only by its
    // concrete class and gets its { clear() } block at creation.
    single<ReturnPolicyRepository> { ReturnPolicyRepository().clearOnTenantSwitch { clear() } }

    // App Build
    single<AppBuildNetwork> { AppBuildNetwork() } bind IAppBuildNetwork::class

    // Store FCM Config: its own singleton, separate from AppBuildNetwork.
    single<StoreFcmConfigNetwork> { StoreFcmConfigNetwork() } bind IStoreFcmConfigNetwork::class

    // Email
    single<EmailNetwork> { EmailNetwork() } bind IEmailNetwork::class

    // Email Marketing
    single<EmailMarketingNetwork> { EmailMarketingNetwork() } bind IEmailMarketingNetwork::class
    // EmailMarketingHandler has no interface binding. The plain EmailNetwork above has neither a
    // handler nor a repository in this module.
    single<EmailMarketingHandler> { EmailMarketingHandler() }
    // This definition is both wrapped with clearOnTenantSwitch and bound to
    // IEmailMarketingRepository, so code requesting either type gets the one instance created with
    // the tenant-switch block.
    single<EmailMarketingRepository> { EmailMarketingRepository().clearOnTenantSwitch { clear() } } bind IEmailMarketingRepository::class

    // WhatsApp
    single<WhatsBaseNetwork> { WhatsBaseNetwork() } bind IWhatsBaseNetwork::class
    // WhatsAppHandler is bound only to its own class, while the WhatsApp network and repository
    // both carry interface bindings.
    single<WhatsAppHandler> { WhatsAppHandler() }
    // The repository is reachable as WhatsAppRepository or IWhatsAppRepository, and both lookups
    // return the same wrapped instance.
    single<WhatsAppRepository> { WhatsAppRepository().clearOnTenantSwitch { clear() } } bind IWhatsAppRepository::class

    // Experiments & Feature Flags
    single<ExperimentNetwork> { ExperimentNetwork() } bind IExperimentNetwork::class
    single<ExperimentHandler> { ExperimentHandler() }
    // The experiment repository is bound to IExperimentRepository in addition to its concrete
    // type. No feature-flag repository is defined, so the feature-flag side has only its network
    // here.
    single<ExperimentRepository> { ExperimentRepository().clearOnTenantSwitch { clear() } } bind IExperimentRepository::class
    // A separate singleton from ExperimentNetwork: IFeatureFlagNetwork and IExperimentNetwork resolve to different objects.
    single<FeatureFlagNetwork> { FeatureFlagNetwork() } bind IFeatureFlagNetwork::class

    // Commerce Analytics (no bind: found only as CommerceAnalyticsNetwork itself)
    single<CommerceAnalyticsHandler> { CommerceAnalyticsHandler() }
    single<CommerceAnalyticsNetwork> { CommerceAnalyticsNetwork() }

    // Dashboard Analytics
    single<DashboardAnalyticsHandler> { DashboardAnalyticsHandler() }
    // The dashboard analytics network is bound to IDashboardAnalyticsNetwork, unlike the commerce
    // analytics network above.
    single<DashboardAnalyticsNetwork> { DashboardAnalyticsNetwork() } bind IDashboardAnalyticsNetwork::class
    // Only the dashboard side of analytics has a repository with tenant clearing. The commerce
    // analytics definitions include no repository.
    single<DashboardAnalyticsRepository> { DashboardAnalyticsRepository().clearOnTenantSwitch { clear() } }

    // Support
    single<SupportHandler> { SupportHandler() }
    single<SupportNetwork> { SupportNetwork() } bind ISupportNetwork::class
    // The support repository is reachable through ISupportRepository as well as its concrete type,
    // and both lookups return the same wrapped instance.
    single<SupportRepository> { SupportRepository().clearOnTenantSwitch { clear() } } bind ISupportRepository::class

    // Coupon Code Commerce
    single<CouponCodeCommerceHandler> { CouponCodeCommerceHandler() }

    // Delivery tracking
    single<DeliveryTrackingHandler> { DeliveryTrackingHandler() }

    // Document Generation
    single<DocumentGenerationHandler> { DocumentGenerationHandler() }
    // This class comes from the core package rather than a commerce feature package, and it is
    // registered with no interface binding, so lookups must name DocumentNetwork itself.
    single<DocumentNetwork> { DocumentNetwork() }

    // Compliance
    single<ComplianceHandler> { ComplianceHandler() }
    single<ComplianceNetwork> { ComplianceNetwork() } bind IComplianceNetwork::class
    // The compliance repository follows the same pattern as the others: it is created once with a
    // { clear() } block, and because it has no interface binding it is resolved only by its
    // concrete class.
    single<ComplianceRepository> { ComplianceRepository().clearOnTenantSwitch { clear() } }

    // Data Migration
    single<DataIONetwork> { DataIONetwork() } bind IDataIONetwork::class

    // Wishlist
    single<WishlistNetwork> { WishlistNetwork() } bind IWishlistNetwork::class
}
