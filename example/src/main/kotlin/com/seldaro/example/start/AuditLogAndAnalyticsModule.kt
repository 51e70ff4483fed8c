package com.seldaro.example.start

import com.seldaro.commerce.feature.auditlog.network.AuditLogNetwork
import com.seldaro.commerce.feature.auditlog.network.IAuditLogNetwork
import com.seldaro.core.feature.analytics.network.AnalyticsNetwork
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/** What the audit log and the analytics need beside `commerceModule`. */
val auditLogAndAnalyticsModule: Module = module {
    single { AuditLogNetwork() } bind IAuditLogNetwork::class

    // The maker's analytics network (core), which AnalyticsViewModel resolves; the app registers it.
    single { AnalyticsNetwork() }
}
