/*
 * A store that belongs to a business, linked by businessId.
 */
package com.seldaro.core.feature.business.store.model

import kotlinx.serialization.Serializable

@Serializable
data class BusinessStore(
    val id: String = "",
    val businessId: String = "",
    val name: String = "",
)
