package com.seldaro.example.start

import com.seldaro.commerce.di.clearOnTenantSwitch
import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.commerce.feature.alert.repository.AlertRepository
import com.seldaro.commerce.feature.notification.config.network.INotificationConfigNetwork
import com.seldaro.commerce.feature.notification.config.network.NotificationConfigNetwork
import com.seldaro.commerce.feature.notification.preferences.handler.NotificationPreferencesHandler
import com.seldaro.commerce.feature.notification.preferences.network.INotificationPreferencesNetwork
import com.seldaro.commerce.feature.notification.preferences.network.NotificationPreferencesNetwork
import com.seldaro.commerce.feature.notification.preferences.repository.INotificationPreferencesRepository
import com.seldaro.commerce.feature.notification.preferences.repository.NotificationPreferencesRepository
import com.seldaro.commerce.feature.notification.template.handler.NotificationTemplateHandler
import com.seldaro.commerce.feature.notification.template.network.INotificationTemplateNetwork
import com.seldaro.commerce.feature.notification.template.network.NotificationTemplateNetwork
import com.seldaro.commerce.feature.notification.template.repository.INotificationTemplateRepository
import com.seldaro.commerce.feature.notification.template.repository.NotificationTemplateRepository
import com.seldaro.commerce.feature.webhook.handler.WebhookHandler
import com.seldaro.commerce.feature.webhook.network.IWebhookNetwork
import com.seldaro.commerce.feature.webhook.network.WebhookNetwork
import com.seldaro.commerce.feature.webhook.repository.IWebhookRepository
import com.seldaro.commerce.feature.webhook.repository.WebhookRepository
import org.koin.dsl.bind
import org.koin.dsl.module

/** Group J's classes, registered the way `di/NotificationModule.kt` does, until that file is in. */
val groupJModule = module {
    single { AlertHandler() }
    single { AlertRepository().clearOnTenantSwitch { clear() } }
    single { NotificationTemplateHandler() }
    single { NotificationTemplateRepository().clearOnTenantSwitch { clear() } } bind INotificationTemplateRepository::class
    single { NotificationTemplateNetwork() } bind INotificationTemplateNetwork::class
    single { NotificationConfigNetwork() } bind INotificationConfigNetwork::class
    single { NotificationPreferencesHandler() }
    single { NotificationPreferencesRepository().clearOnTenantSwitch { clear() } } bind INotificationPreferencesRepository::class
    single { NotificationPreferencesNetwork() } bind INotificationPreferencesNetwork::class
    single { WebhookRepository().clearOnTenantSwitch { clear() } } bind IWebhookRepository::class
    single { WebhookHandler() }
    single { WebhookNetwork() } bind IWebhookNetwork::class
}
