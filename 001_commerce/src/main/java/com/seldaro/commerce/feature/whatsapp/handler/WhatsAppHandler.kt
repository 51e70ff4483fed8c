/*
 * Holds WhatsApp rules as pure checks over fixed data: status-transition tables, a phone-number
 * pattern and percentage rates. The instance and its repository both come from the Koin root
 * scope, so Koin must be started with both registered before shared() is called or the class is
 * constructed. No method here reads or changes the repository.
 */
package com.seldaro.commerce.feature.whatsapp.handler

import com.seldaro.commerce.feature.whatsapp.repository.IWhatsAppRepository
import com.seldaro.core.feature.whatsapp.model.WhatsAppMessageStatus
import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplateStatus
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

/**
 * Encapsulates business logic for WhatsApp domain.
 *
 * Usage: shared instance via Koin for direct access.
 */
class WhatsAppHandler : DomainHandler<Any>() {

    // Valid template status transitions
    companion object {
        /**
         * A status that is missing as a key, or that maps to an empty set, allows no transition at
         * all. APPROVED is therefore final.
         */
        private val validTemplateTransitions: Map<WhatsAppTemplateStatus, Set<WhatsAppTemplateStatus>> = mapOf(
            WhatsAppTemplateStatus.PENDING to setOf(
                WhatsAppTemplateStatus.APPROVED,
                WhatsAppTemplateStatus.REJECTED
            ),
            WhatsAppTemplateStatus.APPROVED to emptySet(),
            WhatsAppTemplateStatus.REJECTED to setOf(WhatsAppTemplateStatus.PENDING)
        )

        // Valid message status transitions
        private val validMessageTransitions: Map<WhatsAppMessageStatus, Set<WhatsAppMessageStatus>> = mapOf(
            WhatsAppMessageStatus.SENT to setOf(
                WhatsAppMessageStatus.DELIVERED,
                WhatsAppMessageStatus.FAILED
            ),
            WhatsAppMessageStatus.DELIVERED to setOf(
                WhatsAppMessageStatus.READ,
                WhatsAppMessageStatus.FAILED
            ),
            WhatsAppMessageStatus.READ to emptySet(),
            WhatsAppMessageStatus.FAILED to emptySet()
        )

        /**
         * Resolves from the root scope, so it returns whatever single instance Koin provides.
         */
        fun shared(): WhatsAppHandler {
            val koin = KoinPlatform.getKoin()
            return koin.scopeRegistry.rootScope.get()
        }
    }

    /**
     * Resolved once, when the handler is constructed, not on each use.
     */
    private val repository: IWhatsAppRepository =
        KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    fun getRepository(): IWhatsAppRepository = repository

    /**
     * Validate template status transition.
     * Allowed: PENDING -> APPROVED | REJECTED, REJECTED -> PENDING
     */
    fun isValidTemplateTransition(from: WhatsAppTemplateStatus, to: WhatsAppTemplateStatus): Boolean {
        // Any pair not in the table returns false, including same-state moves such as PENDING to
        // PENDING.
        return validTemplateTransitions[from]?.contains(to) ?: false
    }

    /**
     * Validate message status transition.
     * Allowed: SENT -> DELIVERED | FAILED, DELIVERED -> READ | FAILED
     */
    fun isValidMessageTransition(from: WhatsAppMessageStatus, to: WhatsAppMessageStatus): Boolean {
        // A message cannot skip a step: SENT to READ returns false because READ is reachable only
        // from DELIVERED, and READ and FAILED allow no further moves.
        return validMessageTransitions[from]?.contains(to) ?: false
    }

    /**
     * Validate phone number in E.164 format.
     */
    fun isValidPhoneNumber(phone: String): Boolean {
        // Requires a leading plus, a first digit from 1 to 9 and 2 to 15 digits in all.
        // "+14155550123" passes, but spaces, dashes or a missing plus fail. The pattern is
        // compiled again on each call.
        return Regex("""^\+[1-9]\d{1,14}$""").matches(phone)
    }

    /**
     * Calculate delivery rate.
     */
    fun calculateDeliveryRate(sentCount: Int, deliveredCount: Int): Double {
        // A sent count of zero or below returns 0.0 instead of dividing. Otherwise the result is a
        // percentage, so 45 delivered of 50 sent gives 90.0. It is not clamped, so values over 100
        // are possible.
        if (sentCount <= 0) return 0.0
        return (deliveredCount.toDouble() / sentCount.toDouble()) * 100.0
    }

    /**
     * Calculate read rate.
     */
    fun calculateReadRate(deliveredCount: Int, readCount: Int): Double {
        // Uses the same guard and scaling as the delivery rate, with delivered as the base: 30
        // read of 40 delivered gives 75.0.
        if (deliveredCount <= 0) return 0.0
        return (readCount.toDouble() / deliveredCount.toDouble()) * 100.0
    }
}
