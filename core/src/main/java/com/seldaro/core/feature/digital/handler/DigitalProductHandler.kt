package com.seldaro.core.feature.digital.handler

import com.seldaro.core.feature.digital.model.DigitalDelivery
import com.seldaro.core.feature.digital.model.DigitalProduct
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset

/** The local rules of digital products: validation, download eligibility, expiry, display. */
class DigitalProductHandler {

    fun validate(product: DigitalProduct): List<String> = buildList {
        if (product.name.isBlank()) add("Name is required")
        if (product.fileUrl.isBlank()) add("File URL is required")
        if (product.fileSize <= 0) add("File size must be positive")
    }

    /** Expired once [currentDateIso] is past `expiresAt`; a delivery without one never expires. */
    fun isExpired(delivery: DigitalDelivery, currentDateIso: String): Boolean {
        val expiresAt = delivery.expiresAt?.takeIf { it.isNotBlank() } ?: return false
        return instantOf(currentDateIso) > instantOf(expiresAt)
    }

    /** A delivered, unexpired delivery under its download limit (zero or below: no limit). */
    fun canDownload(delivery: DigitalDelivery, currentDateIso: String): Boolean =
        delivery.status == "DELIVERED" && !isExpired(delivery, currentDateIso) &&
            (delivery.maxDownloads <= 0 || delivery.downloadCount < delivery.maxDownloads)

    /** Bytes as B, KB, MB or GB (1024 steps), one decimal above bytes. */
    fun formatFileSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = listOf("KB", "MB", "GB")
        var size = bytes / 1024.0
        var unit = 0
        while (size >= 1024 && unit < units.lastIndex) { size /= 1024; unit++ }
        return "%.1f %s".format(size, units[unit])
    }

    private fun instantOf(iso: String): Instant =
        runCatching { Instant.parse(iso) }
            .recoverCatching { OffsetDateTime.parse(iso).toInstant() }
            .getOrElse { LocalDate.parse(iso.take(10)).atStartOfDay().toInstant(ZoneOffset.UTC) }
}
