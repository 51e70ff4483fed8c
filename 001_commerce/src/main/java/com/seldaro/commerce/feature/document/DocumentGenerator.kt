/*
 * Turns data of type T into an HTML string, shaped by a DocumentConfig.
 */
package com.seldaro.commerce.feature.document

interface DocumentGenerator<T> {
    fun generateHtml(data: T, config: DocumentConfig): String
}
