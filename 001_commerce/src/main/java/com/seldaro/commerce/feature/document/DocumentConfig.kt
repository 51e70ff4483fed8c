/*
 * Holds serializable document rendering options; every field has a default, so a no-argument
 * instance is valid.
 */
package com.seldaro.commerce.feature.document

import kotlinx.serialization.Serializable

@Serializable
data class DocumentConfig(
    val currencySymbol: String = "",
    val paperSize: PaperSize = PaperSize.A4,
    val showBarcode: Boolean = false,
    val businessFooterNote: String = ""
)
