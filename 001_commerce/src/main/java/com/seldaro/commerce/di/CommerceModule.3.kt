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
import org.koin.dsl.bind
import org.koin.dsl.module

// Koin module that includes the sub-modules and registers the commerce feature definitions,
// some of them also bound to their interface.
val commerceModule = module {

    // Sub-modules
    includes(inventoryModule, orderModule, paymentModule, promotionModule, notificationModule)

    // Core sub-modules
    includes(transactionModule, walletModule)

    // ── Setup & Platform ──
    single<SetupFeature> { SetupFeature(get(), get(), get(), get()) }
    // The bind adds a second lookup key for the same instance rather than a second object.
    // Resolving SetupNetwork and ISetupNetwork returns one shared singleton, created on the first
    // request for either type.
    single<SetupNetwork> { SetupNetwork(get(), get()) } bind ISetupNetwork::class
    single<PlatformHandler> { PlatformHandler(get(), get()) }
    single<PlatformNetwork> { PlatformNetwork(get(), get()) } bind IPlatformNetwork::class
    single<PlatformRepository> { PlatformRepository(get(), get(), get()) }

    // ── Address ──
    single<AddressHandler> { AddressHandler(get(), get(), get()) }
    // Declaring the repository after the handler that needs it is fine. A single is built lazily
    // on its first get(), by which time every definition in the loaded modules is known. Moving
    // these blocks around does not change resolution.
    single<AddressRepository> { AddressRepository(get(), get(), get(), get()) }
    single<AddressNetwork> { AddressNetwork(get(), get()) } bind IAddressNetwork::class

    // ── Invoice ──
    single<InvoiceHandler> { InvoiceHandler(get(), get()) }
    single<InvoiceRepository> { InvoiceRepository(get(), get(), get()) }
    single<InvoiceNetwork> { InvoiceNetwork(get(), get()) } bind IInvoiceNetwork::class
    // Named arguments keep this wiring correct if the constructor's parameters are reordered. A
    // renamed parameter stops compiling here instead of silently swapping two dependencies.
    single<DocumentPrintHandler> {
        DocumentPrintHandler(
            invoicePrintService = get(),
            invoiceRepository = get(),
            paymentRepository = get(),
            documentPrintService = get(),
            errorHandler = get(),
        )
    }

    // ── Favorite ──
    single<FavoriteNetwork> { FavoriteNetwork(get(), get()) } bind IFavoriteNetwork::class

    // ── Follow ──
    single<FollowNetwork> { FollowNetwork(get(), get()) } bind IFollowNetwork::class
    single<FollowRepository> { FollowRepository(get(), get(), get(), get()) }

    // ── Store Config ──
    single<StoreConfigHandler> { StoreConfigHandler(get(), get()) }
    single<StoreConfigNetwork> { StoreConfigNetwork(get(), get()) } bind IStoreConfigNetwork::class
    single<StoreConfigRepository> { StoreConfigRepository(get(), get(), get(), get()) }

    // ── Storefront ──
    single<StorefrontHandler> { StorefrontHandler(get(), get()) }
    single<StorefrontNetwork> { StorefrontNetwork(get(), get()) } bind IStorefrontNetwork::class
    single<StorefrontRepository> { StorefrontRepository(get(), get(), get(), get()) }

    // ── Store Hours ──
    single<StoreHoursHandler> {
        StoreHoursHandler(get(), get(), get(), get())
    }
    single<StoreHoursNetwork> { StoreHoursNetwork(get(), get()) } bind IStoreHoursNetwork::class
    // The handler above takes four dependencies but this repository only three. Each constructor's
    // arity is fixed by its own signature, not by any pattern shared across features.
    single<StoreHoursRepository> { StoreHoursRepository(get(), get(), get()) }

    // ── Store Holiday ──
    single<StoreHolidayHandler> {
        StoreHolidayHandler(get(), get(), get(), get())
    }
    single<StoreHolidayNetwork> { StoreHolidayNetwork(get(), get()) } bind IStoreHolidayNetwork::class
    single<StoreHolidayRepository> { StoreHolidayRepository(get(), get(), get()) }

    // ── Special Hours ──
    single<SpecialHoursHandler> {
        SpecialHoursHandler(get(), get(), get(), get())
    }
    single<SpecialHoursNetwork> { SpecialHoursNetwork(get(), get()) } bind ISpecialHoursNetwork::class
    // SpecialHoursRepository takes four dependencies, one more than StoreHoursRepository and
    // StoreHolidayRepository, so the get() count here is not interchangeable with theirs.
    single<SpecialHoursRepository> { SpecialHoursRepository(get(), get(), get(), get()) }

    // ── Store Availability ──
    single<StoreAvailabilityChecker> {
        // Each positional get() is resolved by the type of the parameter in that slot. The number
        // of get() calls must match the constructor's parameters, five here. A new constructor
        // parameter needs a new get() and a definition for its type.
        StoreAvailabilityChecker(get(), get(), get(), get(), get())
    }

    // ── Shipping Config ──
    single<ShippingConfigHandler> {
        ShippingConfigHandler(get(), get(), get())
    }
    single<ShippingConfigNetwork> { ShippingConfigNetwork(get(), get()) } bind IShippingConfigNetwork::class
    single<ShippingConfigRepository> {
        ShippingConfigRepository(get(), get(), get(), get())
    }

    // ── Return Policy ──
    single<ReturnPolicyHandler> { ReturnPolicyHandler(get(), get()) }
    single<ReturnPolicyNetwork> { ReturnPolicyNetwork(get(), get()) } bind IReturnPolicyNetwork::class
    single<ReturnPolicyRepository> {
        ReturnPolicyRepository(get(), get(), get(), get())
    }

    // ── App Build ──
    single<AppBuildNetwork> {
        // The named arguments are resolved by their parameter types. Each get() can only return a
        // single definition from the loaded modules.
        AppBuildNetwork(
            apiService = get(),
            authRepository = get(),
        )
    } bind IAppBuildNetwork::class
    // This is its own singleton, separate from AppBuildNetwork, even though both are built from
    // the same apiService and authRepository definitions.
    single<StoreFcmConfigNetwork> {
        StoreFcmConfigNetwork(
            apiService = get(),
            authRepository = get(),
        )
    } bind IStoreFcmConfigNetwork::class

    // ── Email ──
    single<EmailNetwork> {
        EmailNetwork(
            apiService = get(),
            authRepository = get(),
        )
    } bind IEmailNetwork::class

    // ── Email Marketing ──
    single<EmailMarketingNetwork> {
        EmailMarketingNetwork(
            apiService = get(),
            authRepository = get(),
        )
    } bind IEmailMarketingNetwork::class
    // The handler takes whichever type its repository parameter declares. The definition below
    // makes both EmailMarketingRepository and IEmailMarketingRepository resolvable, so either
    // parameter type works.
    single<EmailMarketingHandler> {
        EmailMarketingHandler(
            repository = get(),
        )
    }
    // The cache and offlineCache arguments are resolved by type from the Koin graph. Every
    // repository declaring the same parameter types receives the same shared singletons.
    single<EmailMarketingRepository> {
        EmailMarketingRepository(
            network = get(),
            cache = get(),
            offlineCache = get(),
        )
    } bind IEmailMarketingRepository::class

    // ── WhatsApp Messaging ──
    single<WhatsBaseNetwork> {
        WhatsBaseNetwork(
            apiService = get(),
            authRepository = get(),
        )
    } bind IWhatsBaseNetwork::class
    // The WhatsAppRepository definition below serves both the concrete type and
    // IWhatsAppRepository, so this get() succeeds with either parameter type.
    single<WhatsAppHandler> {
        WhatsAppHandler(
            repository = get(),
        )
    }
    single<WhatsAppRepository> {
        WhatsAppRepository(
            network = get(),
            cache = get(),
            offlineCache = get(),
        )
    } bind IWhatsAppRepository::class

    // ── Experiment ──
    single<ExperimentNetwork> {
        ExperimentNetwork(
            apiService = get(),
            authRepository = get(),
        )
    } bind IExperimentNetwork::class
    // ExperimentRepository is registered under both its class and IExperimentRepository, so the
    // repository parameter may use either type.
    single<ExperimentHandler> {
        ExperimentHandler(
            repository = get(),
        )
    }
    single<ExperimentRepository> {
        ExperimentRepository(
            network = get(),
            cache = get(),
            offlineCache = get(),
        )
    } bind IExperimentRepository::class
    // This is registered beside ExperimentNetwork but is a separate singleton. IFeatureFlagNetwork
    // and IExperimentNetwork resolve to different objects.
    single<FeatureFlagNetwork> {
        FeatureFlagNetwork(
            apiService = get(),
            authRepository = get(),
        )
    } bind IFeatureFlagNetwork::class

    // ── Commerce Analytics ──
    single<CommerceAnalyticsHandler> {
        CommerceAnalyticsHandler(
            commerceAnalyticsRepository = get(),
            orderAnalyticsRepository = get(),
        )
    }
    // There is no bind here, so this network can be obtained only by asking for
    // CommerceAnalyticsNetwork itself. Unlike most networks in this module, it takes only
    // apiService.
    single<CommerceAnalyticsNetwork> {
        CommerceAnalyticsNetwork(
            apiService = get(),
        )
    }
    // The dashboardRepository argument must match the DashboardAnalyticsRepository registration
    // below, which has no interface binding.
    single<DashboardAnalyticsHandler> {
        DashboardAnalyticsHandler(
            dashboardRepository = get(),
        )
    }
    single<DashboardAnalyticsNetwork> {
        DashboardAnalyticsNetwork(
            apiService = get(),
        )
    } bind IDashboardAnalyticsNetwork::class
    // There is no interface binding, so consumers must depend on DashboardAnalyticsRepository
    // directly for get() to find it.
    single<DashboardAnalyticsRepository> {
        DashboardAnalyticsRepository(
            network = get(),
            cache = get(),
            offlineCache = get(),
        )
    }

    // ── Support ──
    single<SupportHandler> {
        SupportHandler(
            repository = get(),
        )
    }
    single<SupportNetwork> {
        SupportNetwork(
            apiService = get(),
            authRepository = get(),
        )
    } bind ISupportNetwork::class
    // This repository takes network and cache but no offlineCache, unlike the other cached
    // repositories here. Adding one means adding both the parameter and a get().
    single<SupportRepository> {
        SupportRepository(
            network = get(),
            cache = get(),
        )
    } bind ISupportRepository::class

    // ── Coupon Code ──
    single<CouponCodeCommerceHandler> {
        // Neither dependency is declared in this module, so both must be registered in a module
        // loaded into the same Koin application. Otherwise the failure shows up only when this
        // handler is first requested, not at startup.
        CouponCodeCommerceHandler(
            couponCodeOperationsHandler = get(),
            couponCodeAnalyticsHandler = get(),
        )
    }

    // ── Delivery Tracking ──
    single<DeliveryTrackingHandler> {
        DeliveryTrackingHandler(
            deliveryRepository = get(),
        )
    }

    // ── Document Generation ──
    single<DocumentGenerationHandler> {
        DocumentGenerationHandler(
            documentRepository = get(),
        )
    }
    // DocumentNetwork comes from the core package but is registered in this module. Without a bind
    // it resolves only under its concrete type.
    single<DocumentNetwork> {
        DocumentNetwork(
            apiService = get(),
            authRepository = get(),
        )
    }

    // ── Compliance ──
    single<ComplianceHandler> {
        ComplianceHandler(
            repository = get(),
        )
    }
    // IComplianceNetwork and ComplianceNetwork both resolve to this one instance.
    single<ComplianceNetwork> {
        ComplianceNetwork(
            apiService = get(),
            authRepository = get(),
        )
    } bind IComplianceNetwork::class
    // With no interface binding, ComplianceRepository is found by get() only when requested as the
    // concrete class.
    single<ComplianceRepository> {
        ComplianceRepository(
            network = get(),
            cache = get(),
            offlineCache = get(),
        )
    }

    // ── Data I/O ──
    single<DataIONetwork> {
        DataIONetwork(
            apiService = get(),
            authRepository = get(),
        )
    } bind IDataIONetwork::class

    // ── Wishlist ──
    single<WishlistNetwork> {
        WishlistNetwork(
            apiService = get(),
            authRepository = get(),
        )
    } bind IWishlistNetwork::class
}
