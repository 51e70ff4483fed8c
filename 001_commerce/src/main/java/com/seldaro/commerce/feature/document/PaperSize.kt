/*
 * Lists the supported paper sizes, each carrying its page width as a CSS length string.
 */
package com.seldaro.commerce.feature.document

import kotlinx.serialization.Serializable

@Serializable
enum class PaperSize(val cssWidth: String) {
    A4("210mm"),
    THERMAL_80MM("80mm"),
    THERMAL_58MM("58mm")
}
