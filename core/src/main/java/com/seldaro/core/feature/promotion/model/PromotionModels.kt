/*
 * Serializable promotion records for one business: a banner image placed at a named position, and
 * a popup message tied to a trigger type.
 */
package com.seldaro.core.feature.promotion.model

import kotlinx.serialization.Serializable

@Serializable
data class PromoBanner(
    val id: String = "",
    val businessId: String = "",
    val title: String = "",
    val imageUrl: String = "",
    val position: String = "",
)

@Serializable
data class PopupPromotion(
    val id: String = "",
    val businessId: String = "",
    val title: String = "",
    val message: String = "",
    val triggerType: String = "",
)
