/*
 * Serializable comment payload holding body text, an internal flag and attachment strings, all
 * defaulted.
 */
package com.seldaro.commerce.feature.support.network

import kotlinx.serialization.Serializable

/**
 * Because every field has a default, decoding succeeds when any of these keys is absent.
 */
@Serializable
data class WireCreateCommentRequest(
    val body: String = "",
    val isInternal: Boolean = false,
    val attachments: List<String> = emptyList()
)
