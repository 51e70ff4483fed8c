/*
 * Request bodies for the document calls, plus the single generic envelope that all their replies
 * decode into. Every field has a default, so a body can be built with only the fields a call
 * needs.
 */
package com.seldaro.core.feature.document.network

import com.seldaro.core.feature.document.model.DocumentConfig
import com.seldaro.core.feature.document.model.DocumentTemplate
import kotlinx.serialization.Serializable

/** The backend's answer: the envelope, its payload one record or a list. */
@Serializable
data class DocumentResponse<T>(val status: String = "", val message: String = "", val payload: T? = null)

/**
 * type is nullable while businessId is not, so a retrieval can be made without naming a type.
 */
@Serializable
data class RetrieveDocumentConfigRequest(val businessId: String = "", val type: String? = null)

@Serializable
data class CreateDocumentConfigRequest(val config: DocumentConfig = DocumentConfig())

/**
 * configId and the id inside config are separate fields, and both are sent.
 */
@Serializable
data class UpdateDocumentConfigRequest(val configId: String = "", val config: DocumentConfig = DocumentConfig())

@Serializable
data class DeleteDocumentConfigRequest(val configId: String = "")

@Serializable
data class RetrieveAllDocumentTemplatesRequest(val businessId: String = "", val type: String? = null)

@Serializable
data class CreateDocumentTemplateRequest(val template: DocumentTemplate = DocumentTemplate())

@Serializable
data class UpdateDocumentTemplateRequest(val templateId: String = "", val template: DocumentTemplate = DocumentTemplate())

@Serializable
data class DeleteDocumentTemplateRequest(val templateId: String = "")

/**
 * configId and templateId are optional; the other four fields default to empty strings.
 */
@Serializable
data class GenerateDocumentRequest(
    val businessId: String = "",
    val type: String = "",
    val configId: String? = null,
    val templateId: String? = null,
    val referenceId: String = "",
    val referenceType: String = "",
)

@Serializable
data class RetrieveGeneratedDocumentRequest(val documentId: String = "")

/**
 * page defaults to 0 and limit to 50.
 */
@Serializable
data class RetrieveAllGeneratedDocumentsRequest(
    val businessId: String = "",
    val type: String? = null,
    val page: Int = 0,
    val limit: Int = 50,
)
