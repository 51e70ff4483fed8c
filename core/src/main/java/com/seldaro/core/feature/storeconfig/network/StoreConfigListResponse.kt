/*
 * Wraps a list of StoreConfigItem; an absent payload decodes as an empty list rather than null.
 */
package com.seldaro.core.feature.storeconfig.network

import com.seldaro.core.feature.storeconfig.model.StoreConfigItem
import kotlinx.serialization.Serializable

@Serializable
data class StoreConfigListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<StoreConfigItem> = emptyList(),
)
