/*
 * Product quantity held at a storage location; isPrimary is an Int defaulting to 0, not a Boolean.
 */
package com.seldaro.core.feature.inventory.location.model

import kotlinx.serialization.Serializable

@Serializable
data class BinAssignment(
    val id: String? = null,
    val locationId: String? = null,
    val productId: String? = null,
    val quantity: Long = 0,
    val isPrimary: Int = 0,
)
