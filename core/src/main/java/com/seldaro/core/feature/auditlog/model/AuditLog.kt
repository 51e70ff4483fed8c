package com.seldaro.core.feature.auditlog.model

import kotlinx.serialization.Serializable

/** One recorded action on a business's data: who did what to which record, and when. */
@Serializable
data class AuditLog(
    val id: String = "",
    val businessId: String = "",
    val userId: String = "",
    val action: String = "",
    val entityType: String = "",
    val entityId: String = "",
    val details: String = "",
    val createdAt: String = "",
)
