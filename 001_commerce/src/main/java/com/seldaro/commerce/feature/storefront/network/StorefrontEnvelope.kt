package com.seldaro.commerce.feature.storefront.network

import kotlinx.serialization.Serializable

/**
 * The storefront's answer for one record or list: a status ("ERROR" when it failed), a message
 * and the payload. Missing fields decode to null.
 */
@Serializable
data class StorefrontEnvelope<T>(
    val status: String? = null,
    val message: String? = null,
    val payload: T? = null,
)
