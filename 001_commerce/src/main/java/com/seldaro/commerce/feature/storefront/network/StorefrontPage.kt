/*
 * Generic serializable page envelope; every field has a default, so missing JSON keys decode to an
 * empty, zero-count page.
 */
package com.seldaro.commerce.feature.storefront.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs a serializer for T, which the generated serializer uses for each payload element.
 */
@Serializable
data class StorefrontPage<T>(
    val payload: List<T> = emptyList(),
    val page: Int = 0,
    val limit: Int = 0,
    val total: Long = 0,
    @SerialName("hasMore")
    val hasMore: Boolean = false,
)
