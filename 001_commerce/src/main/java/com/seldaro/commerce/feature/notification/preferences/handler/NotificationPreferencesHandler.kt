/*
 * Validates notification preference input. A channel type must be one of five fixed uppercase
 * names. Quiet hours must either both be blank or both be 24-hour HH:mm times.
 */
package com.seldaro.commerce.feature.notification.preferences.handler

import com.seldaro.commerce.feature.notification.preferences.repository.INotificationPreferencesRepository
import com.seldaro.core.handler.DomainHandler

import org.koin.mp.KoinPlatform

class NotificationPreferencesHandler : DomainHandler<Any>() {
    val repository: INotificationPreferencesRepository = KoinPlatform.getKoin().get()

    // MARK: - Validation Methods
    fun isValidChannelType(type: String): Boolean = type in setOf("EMAIL", "SMS", "PUSH", "WHATSAPP", "IN_APP")

    /**
     * For example, ("22:00", "07:00") passes, ("22:00", "") fails because only one side is blank,
     * and ("24:00", "07:00") fails because hours stop at 23. A start later than the end is not
     * rejected.
     */
    fun isValidQuietHours(start: String, end: String): Boolean =
        if (start.isBlank() && end.isBlank()) {
            true
        } else if (start.isBlank() || end.isBlank()) {
            false
        } else {
            val timePattern = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
            timePattern.matches(start) && timePattern.matches(end)
        }

    companion object {
        fun shared(): NotificationPreferencesHandler = KoinPlatform.getKoin().get()
    }
}
