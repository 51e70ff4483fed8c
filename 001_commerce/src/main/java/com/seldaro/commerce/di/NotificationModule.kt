/*
 * Registers the alert, notification, template, preference and webhook components as Koin
 * singletons. Each repository is wrapped in clearOnTenantSwitch with a block that calls its
 * clear(). Network classes, and the template, preference and webhook repositories, are also bound
 * to an interface, so callers may inject either type.
 */
package com.seldaro.commerce.di

import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.commerce.feature.alert.repository.AlertRepository
import com.seldaro.commerce.feature.notification.config.network.INotificationConfigNetwork
import com.seldaro.commerce.feature.notification.config.network.NotificationConfigNetwork
import com.seldaro.commerce.feature.notification.handler.NotificationConnectionHandler
import com.seldaro.commerce.feature.notification.network.INotificationNetwork
import com.seldaro.commerce.feature.notification.network.NotificationNetwork
import com.seldaro.commerce.feature.notification.preferences.handler.NotificationPreferencesHandler
import com.seldaro.commerce.feature.notification.preferences.network.INotificationPreferencesNetwork
import com.seldaro.commerce.feature.notification.preferences.network.NotificationPreferencesNetwork
import com.seldaro.commerce.feature.notification.preferences.repository.INotificationPreferencesRepository
import com.seldaro.commerce.feature.notification.preferences.repository.NotificationPreferencesRepository
import com.seldaro.commerce.feature.notification.repository.NotificationRepository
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

/**
 * Koin runs each definition lambda only when its type is first requested, so the order of entries
 * here does not decide which dependency is built first.
 */
val notificationModule = module {
    single { AlertHandler() }
    // Koin stores whatever clearOnTenantSwitch returns, so that call has to hand back the
    // repository for lookups by AlertRepository to succeed.
    single { AlertRepository().clearOnTenantSwitch { clear() } }

    single { NotificationConnectionHandler() }
    // This repository is registered only under its concrete class, so it must be injected as
    // NotificationRepository.
    single { NotificationRepository().clearOnTenantSwitch { clear() } }
    // bind adds INotificationNetwork as a second key for the same single instance; it does not
    // create a second object.
    single { NotificationNetwork() } bind INotificationNetwork::class
    single { NotificationConfigNetwork() } bind INotificationConfigNetwork::class

    // Notification Template
    single { NotificationTemplateHandler() }
    // Requests for NotificationTemplateRepository and for INotificationTemplateRepository both
    // receive this one cleared-on-switch instance.
    single { NotificationTemplateRepository().clearOnTenantSwitch { clear() } } bind INotificationTemplateRepository::class
    single { NotificationTemplateNetwork() } bind INotificationTemplateNetwork::class

    // Notification Preferences
    single { NotificationPreferencesHandler() }
    // The handler resolves its repository from Koin when it is built.
    single { NotificationPreferencesRepository().clearOnTenantSwitch { clear() } } bind INotificationPreferencesRepository::class
    // Reachable under both the concrete class and the interface, like the other network
    // definitions.
    single { NotificationPreferencesNetwork() } bind INotificationPreferencesNetwork::class

    // Webhook
    single { WebhookRepository().clearOnTenantSwitch { clear() } } bind IWebhookRepository::class
    // Unlike the repository and network above it, the handler is registered without an interface.
    single { WebhookHandler() }
    single { WebhookNetwork() } bind IWebhookNetwork::class
}
