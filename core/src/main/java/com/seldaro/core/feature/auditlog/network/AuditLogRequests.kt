/*
 * Request and response bodies for writing and querying audit entries. Responses wrap a status, a
 * message and an AuditLog payload. Every property has a default, so a body that is missing a key
 * still decodes.
 */
package com.seldaro.core.feature.auditlog.network

import com.seldaro.core.feature.auditlog.model.AuditLog
import kotlinx.serialization.Serializable

/**
 * Every AuditLog field except id; the caller supplies createdAt.
 */
@Serializable
data class CreateAuditLogRequest(
    val businessId: String = "",
    val userId: String = "",
    val action: String = "",
    val entityType: String = "",
    val entityId: String = "",
    val details: String = "",
    val createdAt: String = "",
)

/** The fields left empty do not narrow the search. */
@Serializable
data class RetrieveAuditLogRequest(
    val businessId: String = "",
    val userId: String = "",
    val action: String = "",
    val entityType: String = "",
    val entityId: String = "",
)

@Serializable
data class CreateAuditLogResponse(
    val status: String = "",
    val message: String = "",
    val payload: AuditLog? = null,
)

@Serializable
data class RetrieveAuditLogResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<AuditLog> = emptyList(),
)
