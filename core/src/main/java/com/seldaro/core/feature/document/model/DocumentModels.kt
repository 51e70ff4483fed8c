package com.seldaro.core.feature.document.model

import kotlinx.serialization.Serializable

/** How a business's documents of one type (invoice, receipt, ...) are laid out. */
@Serializable
data class DocumentConfig(
    val id: String = "",
    val businessId: String = "",
    val type: String = "",
    val name: String = "",
    val paperSize: String = "",
    val footerNote: String = "",
)

/** A template a document of one type is generated from. */
@Serializable
data class DocumentTemplate(
    val id: String = "",
    val businessId: String = "",
    val type: String = "",
    val name: String = "",
    val content: String = "",
)

/** A document the backend generated for a reference (an invoice, a sale, ...), at [url]. */
@Serializable
data class GeneratedDocument(
    val id: String = "",
    val businessId: String = "",
    val type: String = "",
    val configId: String? = null,
    val templateId: String? = null,
    val referenceId: String = "",
    val referenceType: String = "",
    val url: String = "",
)
