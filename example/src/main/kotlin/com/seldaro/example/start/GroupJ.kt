package com.seldaro.example.start

import com.seldaro.commerce.di.clearOnTenantSwitch
import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.commerce.feature.alert.repository.AlertRepository
import org.koin.dsl.module

/** Group J's classes, registered the way `di/NotificationModule.kt` does, until that file is in. */
val groupJModule = module {
    single { AlertHandler() }
    single { AlertRepository().clearOnTenantSwitch { clear() } }
}
