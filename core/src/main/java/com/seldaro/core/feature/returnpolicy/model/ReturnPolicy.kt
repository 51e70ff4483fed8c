/*
 * Serializable return policy for one store of a business; id is nullable, so input without it
 * decodes as null.
 */
package com.seldaro.core.feature.returnpolicy.model

import kotlinx.serialization.Serializable

@Serializable
data class ReturnPolicy(
    val id: String? = null,
    val businessId: String = "",
    val storeId: String = "",
    val returnWindowDays: Int = 0,
    val refundMethod: String = "",
    val policyText: String = "",
)
