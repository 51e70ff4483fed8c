package com.seldaro.commerce.di

import com.seldaro.commerce.feature.analytics.handler.CommerceAnalyticsHandler
import com.seldaro.commerce.feature.analytics.handler.DashboardAnalyticsHandler
import com.seldaro.commerce.feature.analytics.network.CommerceAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.network.DashboardAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.repository.DashboardAnalyticsRepository
import com.seldaro.commerce.feature.appbuild.network.AppBuildNetwork
import com.seldaro.commerce.feature.appbuild.network.StoreFcmConfigNetwork
import com.seldaro.commerce.feature.compliance.handler.ComplianceHandler
import com.seldaro.commerce.feature.compliance.network.ComplianceNetwork
import com.seldaro.commerce.feature.compliance.repository.ComplianceRepository
import com.seldaro.commerce.feature.coupon.handler.CouponCodeCommerceHandler
import com.seldaro.commerce.feature.dataio.network.DataIONetwork
import com.seldaro.commerce.feature.delivery.handler.DeliveryTrackingHandler
import com.seldaro.commerce.feature.document.handler.DocumentGenerationHandler
import com.seldaro.commerce.feature.email.handler.EmailMarketingHandler
import com.seldaro.commerce.feature.email.network.EmailMarketingNetwork
import com.seldaro.commerce.feature.email.network.EmailNetwork
import com.seldaro.commerce.feature.email.repository.EmailMarketingRepository
import com.seldaro.commerce.feature.experiment.handler.ExperimentHandler
import com.seldaro.commerce.feature.experiment.network.ExperimentNetwork
import com.seldaro.commerce.feature.experiment.network.FeatureFlagNetwork
import com.seldaro.commerce.feature.experiment.repository.ExperimentRepository
import com.seldaro.commerce.feature.returnpolicy.handler.ReturnPolicyHandler
import com.seldaro.commerce.feature.returnpolicy.network.ReturnPolicyNetwork
import com.seldaro.commerce.feature.returnpolicy.repository.ReturnPolicyRepository
import com.seldaro.commerce.feature.shipping.handler.ShippingConfigHandler
import com.seldaro.commerce.feature.shipping.network.WooCommShippingNetwork
import com.seldaro.commerce.feature.shipping.repository.ShippingConfigRepository
import com.seldaro.commerce.feature.support.handler.SupportHandler
import com.seldaro.commerce.feature.support.network.SupportNetwork
import com.seldaro.commerce.feature.support.repository.SupportRepository
import com.seldaro.commerce.feature.whatsapp.handler.WhatsAppHandler
import com.seldaro.commerce.feature.whatsapp.network.WhatsBaseNetwork
import com.seldaro.commerce.feature.whatsapp.repository.WhatsAppRepository
import com.seldaro.commerce.feature.wishlist.network.WishlistNetwork
import com.seldaro.core.feature.document.network.DocumentNetwork
import org.koin.dsl.module

/**
 * Every binding here is a Koin single, so each type gets one lazily built instance per Koin
 * container, shared by all callers. Nothing is built at startup. Each constructor is called with
 * no arguments, so these bindings are created in any order, whatever order they are listed in.
 */
val commerceModule = module {

    // Shipping
    single { ShippingConfigHandler() }
    single { WooCommShippingNetwork() }
    // Every repository in this module is registered through clearOnTenantSwitch with a block that
    // calls its own clear(). Networks and handlers are registered plainly. A new repository added
    // here should follow the same pattern, or its clear() is never hooked into the tenant switch.
    single { clearOnTenantSwitch(ShippingConfigRepository()) { clear() } }

    // Returns & Refund Policy
    single { ReturnPolicyHandler() }
    single { ReturnPolicyNetwork() }
    single { clearOnTenantSwitch(ReturnPolicyRepository()) { clear() } }

    // App Build
    single { AppBuildNetwork() }

    // Store FCM Config
    single { StoreFcmConfigNetwork() }

    // Email
    single { EmailNetwork() }

    // Email Marketing
    single { EmailMarketingNetwork() }
    single { EmailMarketingHandler() }
    single { clearOnTenantSwitch(EmailMarketingRepository()) { clear() } }

    // WhatsApp
    single { WhatsBaseNetwork() }
    single { WhatsAppHandler() }
    single { clearOnTenantSwitch(WhatsAppRepository()) { clear() } }

    // Experiments & Feature Flags
    single { ExperimentNetwork() }
    single { ExperimentHandler() }
    single { clearOnTenantSwitch(ExperimentRepository()) { clear() } }
    single { FeatureFlagNetwork() }

    // Commerce Analytics
    single { CommerceAnalyticsHandler() }
    single { CommerceAnalyticsNetwork() }

    // Dashboard Analytics
    single { DashboardAnalyticsHandler() }
    single { DashboardAnalyticsNetwork() }
    single { clearOnTenantSwitch(DashboardAnalyticsRepository()) { clear() } }

    // Support
    single { SupportHandler() }
    single { SupportNetwork() }
    single { clearOnTenantSwitch(SupportRepository()) { clear() } }

    // Coupon Code Commerce
    single { CouponCodeCommerceHandler() }

    // Delivery tracking
    single { DeliveryTrackingHandler() }

    // Document Generation
    single { DocumentGenerationHandler() }
    // This type comes from the core package rather than commerce. Registering it again in another
    // module loaded into the same container would put a second definition of the same type
    // alongside this one.
    single { DocumentNetwork() }

    // Compliance
    single { ComplianceHandler()                }
    single { ComplianceNetwork()               }
    single { clearOnTenantSwitch(ComplianceRepository()) { clear() } }

    // Data Migration
    single { DataIONetwork() }

    // Wishlist
    single { WishlistNetwork() }

}
