package com.seldaro.core.feature.compliance.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A user's request for a copy of their data. */
@Serializable
data class DataExportRequest(
    val id: String = "",
    val userId: String = "",
    val businessId: String = "",
    val format: String = "",
    val status: String = "",
)

/** A user's request to have their data deleted. */
@Serializable
data class DataDeletionRequest(
    val id: String = "",
    val userId: String = "",
    val businessId: String = "",
    val reason: String = "",
    val status: String = "",
)

/** What a consent is given for; [value] is its name on the wire. */
@Serializable
enum class ConsentType(val value: String) {
    @SerialName("MARKETING") MARKETING("MARKETING"),
    @SerialName("ANALYTICS") ANALYTICS("ANALYTICS"),
    @SerialName("PERSONALIZATION") PERSONALIZATION("PERSONALIZATION"),
}

/** A user's consent of one type, given or withdrawn. */
@Serializable
data class ConsentRecord(
    val id: String = "",
    val userId: String = "",
    val businessId: String = "",
    val consentType: ConsentType = ConsentType.MARKETING,
    val granted: Boolean = false,
)
