package com.seldaro.commerce.feature.digital.handler

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.digital.handler.DigitalProductHandler
import com.seldaro.core.feature.digital.model.DigitalDelivery
import com.seldaro.core.feature.digital.model.DigitalProduct

/**
 * High-level digital product handler bridging to the core DigitalProductHandler.
 * Provides validation, download eligibility, and display helpers.
 */
class DigitalProductCommerceHandler {
    companion object {
        /**
         * Returns the instance registered in SeldaroKoin instead of constructing one.
         */
        fun shared(): DigitalProductCommerceHandler {
            return SeldaroKoin.get()
        }
    }

    private val coreHandler = DigitalProductHandler()

    /**
     * Validate a product. Returns list of error messages.
     */
    fun validate(product: DigitalProduct): List<String> =
        coreHandler.validate(product)

    /**
     * Check if a delivery can be downloaded.
     */
    fun canDownload(delivery: DigitalDelivery, currentDateIso: String): Boolean =
        coreHandler.canDownload(delivery, currentDateIso)

    /**
     * Check if a download link has expired.
     */
    fun isExpired(delivery: DigitalDelivery, currentDateIso: String): Boolean =
        coreHandler.isExpired(delivery, currentDateIso)

    /**
     * Format file size for display.
     */
    fun formatFileSize(product: DigitalProduct): String =
        coreHandler.formatFileSize(product.fileSize)

    /**
     * Remaining downloads for a delivery.
     */
    fun remainingDownloads(delivery: DigitalDelivery): String {
        // A maxDownloads of zero or below means no limit, so no subtraction is done.
        return if (delivery.maxDownloads <= 0) "Unlimited"
        else {
            // Clamped so an over-count never shows a negative number. For example, max 3 with
            // count 5 gives "0 of 3".
            val remaining = (delivery.maxDownloads - delivery.downloadCount).coerceAtLeast(0)
            "$remaining of ${delivery.maxDownloads}"
        }
    }

    /**
     * Get the display status for a delivery (considering expiry).
     */
    fun deliveryDisplayStatus(delivery: DigitalDelivery, currentDateIso: String): String {
        // Expiry is checked before the download limit. A delivery that is both expired and at its
        // limit shows "EXPIRED". Only "DELIVERED" is reinterpreted; other statuses pass through
        // unchanged.
        return when {
            delivery.status == "DELIVERED" && coreHandler.isExpired(delivery, currentDateIso) ->
                "EXPIRED"

            // This uses the same no-limit rule as remainingDownloads, so maxDownloads <= 0 never
            // yields "LIMIT_REACHED". For example, max 3 with count 3 gives "LIMIT_REACHED".
            delivery.status == "DELIVERED" && delivery.maxDownloads > 0 &&
                delivery.downloadCount >= delivery.maxDownloads ->
                "LIMIT_REACHED"

            else -> delivery.status
        }
    }
}
