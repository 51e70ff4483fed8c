/*
 * Gives the notification domain a handler that gets its repository from Koin when it is built, and
 * an optional OfferBanner callback that stays null until a caller sets it.
 */
package com.seldaro.commerce.feature.notification.handler

import com.seldaro.commerce.feature.notification.repository.NotificationRepository
import com.seldaro.commerce.feature.notification.viewModel.NotificationViewModel
import com.seldaro.core.feature.offerBanner.model.OfferBanner
import com.seldaro.core.handler.DomainHandler

import org.koin.mp.KoinPlatform

class NotificationConnectionHandler : DomainHandler<NotificationViewModel>() {
    val repository: NotificationRepository = KoinPlatform.getKoin().get()

    var onCreateNew: ((OfferBanner) -> Unit)? = null

    companion object {
        /**
         * Returns whatever Koin supplies for this type, so whether callers share one instance
         * depends on the module definition.
         */
        fun shared(): NotificationConnectionHandler = KoinPlatform.getKoin().get()
    }
}
