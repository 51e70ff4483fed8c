package com.seldaro.example.start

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
import com.seldaro.commerce.feature.auditlog.network.AuditLogNetwork
import com.seldaro.commerce.feature.auditlog.network.IAuditLogNetwork
import com.seldaro.commerce.di.clearOnTenantSwitch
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
import com.seldaro.commerce.feature.support.handler.SupportHandler
import com.seldaro.commerce.feature.support.network.ISupportNetwork
import com.seldaro.commerce.feature.support.network.SupportNetwork
import com.seldaro.commerce.feature.support.repository.ISupportRepository
import com.seldaro.commerce.feature.support.repository.SupportRepository
import com.seldaro.commerce.feature.whatsapp.handler.WhatsAppHandler
import com.seldaro.commerce.feature.whatsapp.network.WhatsBaseNetwork
import com.seldaro.commerce.feature.whatsapp.repository.IWhatsAppRepository
import com.seldaro.commerce.feature.whatsapp.repository.WhatsAppRepository
import com.seldaro.core.feature.analytics.network.AnalyticsNetwork
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/** Group L2 (store operations), registered the way `di/CommerceModule.kt` does until that module is in. */
val groupL2Module: Module = module {
    single { AuditLogNetwork() } bind IAuditLogNetwork::class

    single { AppBuildNetwork() } bind IAppBuildNetwork::class
    single { StoreFcmConfigNetwork() } bind IStoreFcmConfigNetwork::class

    single { ExperimentNetwork() } bind IExperimentNetwork::class
    single { ExperimentHandler() }
    single { ExperimentRepository().clearOnTenantSwitch { clear() } } bind IExperimentRepository::class
    single { FeatureFlagNetwork() } bind IFeatureFlagNetwork::class

    single { EmailNetwork() } bind IEmailNetwork::class
    single { EmailMarketingNetwork() } bind IEmailMarketingNetwork::class
    single { EmailMarketingHandler() }
    single { EmailMarketingRepository().clearOnTenantSwitch { clear() } } bind IEmailMarketingRepository::class

    // Not bound to IWhatsBaseNetwork: the class does not implement it (commerceModule.2 registers it alone).
    single { WhatsBaseNetwork() }
    single { WhatsAppHandler() }
    single { WhatsAppRepository().clearOnTenantSwitch { clear() } } bind IWhatsAppRepository::class

    single { CommerceAnalyticsHandler() }
    single { CommerceAnalyticsNetwork() }
    single { DashboardAnalyticsHandler() }
    single { DashboardAnalyticsNetwork() } bind IDashboardAnalyticsNetwork::class
    single { DashboardAnalyticsRepository().clearOnTenantSwitch { clear() } }
    single { SupportHandler() }
    single { SupportNetwork() } bind ISupportNetwork::class
    single { SupportRepository().clearOnTenantSwitch { clear() } } bind ISupportRepository::class

    // The maker's analytics network (core), which AnalyticsViewModel resolves; the app registers it.
    single { AnalyticsNetwork() }
}
