package com.seldaro.core.feature.experiment.model

import kotlinx.serialization.Serializable

/** An A/B experiment: its variants and its status (DRAFT, RUNNING, PAUSED, COMPLETED). */
@Serializable
data class Experiment(
    val id: String = "",
    val businessId: String = "",
    val name: String = "",
    val status: String = "DRAFT",
    val variantIds: List<String> = emptyList(),
)

/** A feature flag: on for the listed users and for the rollout share of the others. */
@Serializable
data class FeatureFlag(
    val id: String = "",
    val businessId: String = "",
    val key: String = "",
    val name: String = "",
    val isEnabled: Boolean = false,
    val rolloutPercentage: Double = 0.0,
    val targetUsers: List<String> = emptyList(),
)
