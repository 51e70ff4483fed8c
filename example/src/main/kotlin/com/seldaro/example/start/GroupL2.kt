package com.seldaro.example.start

import com.seldaro.commerce.feature.auditlog.network.AuditLogNetwork
import com.seldaro.commerce.feature.auditlog.network.IAuditLogNetwork
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/** Group L2 (store operations), registered the way `di/CommerceModule.kt` does until that module is in. */
val groupL2Module: Module = module {
    single { AuditLogNetwork() } bind IAuditLogNetwork::class
}
