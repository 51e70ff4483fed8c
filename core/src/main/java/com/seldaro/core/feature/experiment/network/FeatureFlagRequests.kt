/*
 * Request bodies and reply envelopes for feature flags: create, partial update, lookup by key and
 * per-user evaluation. Each reply uses the status, message and payload shape, and a missing
 * payload decodes to its default.
 */
package com.seldaro.core.feature.experiment.network

import com.seldaro.core.feature.experiment.model.FeatureFlag
import kotlinx.serialization.Serializable

/**
 * rolloutPercentage is a Double that defaults to 0.0, and targetUsers defaults to an empty list;
 * the flag starts disabled.
 */
@Serializable
data class CreateFeatureFlagRequest(
    val businessId: String = "",
    val key: String = "",
    val name: String = "",
    val isEnabled: Boolean = false,
    val rolloutPercentage: Double = 0.0,
    val targetUsers: List<String> = emptyList(),
)

/** The fields left null are not sent, so the flag keeps them. */
@Serializable
data class UpdateFeatureFlagRequest(
    val id: String = "",
    val businessId: String = "",
    val isEnabled: Boolean? = null,
    val rolloutPercentage: Double? = null,
    val targetUsers: List<String>? = null,
)

/**
 * The lookup names a single key, yet the matching reply carries a list.
 */
@Serializable
data class RetrieveFeatureFlagRequest(val businessId: String = "", val key: String = "")

/**
 * userId travels with the key, so the answer in FeatureFlagEvaluation applies to that one user.
 */
@Serializable
data class EvaluateFeatureFlagRequest(val businessId: String = "", val key: String = "", val userId: String = "")

/** Whether the flag [key] is on for [userId]. */
@Serializable
data class FeatureFlagEvaluation(val key: String = "", val userId: String = "", val enabled: Boolean = false)

@Serializable
data class CreateFeatureFlagResponse(val status: String = "", val message: String = "", val payload: FeatureFlag? = null)

@Serializable
data class UpdateFeatureFlagResponse(val status: String = "", val message: String = "", val payload: FeatureFlag? = null)

/**
 * payload is a non-null list that defaults to empty.
 */
@Serializable
data class RetrieveFeatureFlagResponse(val status: String = "", val message: String = "", val payload: List<FeatureFlag> = emptyList())

@Serializable
data class EvaluateFeatureFlagResponse(val status: String = "", val message: String = "", val payload: FeatureFlagEvaluation? = null)
