/*
 * Request bodies for return policy calls, scoped by business and store.
 */
package com.seldaro.core.feature.returnpolicy.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveReturnPolicyRequest(val businessId: String = "", val storeId: String = "")

@Serializable
data class CreateReturnPolicyRequest(
    val businessId: String = "",
    val storeId: String = "",
    val returnWindowDays: Int = 0,
    val refundMethod: String = "",
    val policyText: String = "",
)

/**
 * Each editable field is nullable, so an update can leave any of them null; id and businessId are
 * non-null.
 */
@Serializable
data class UpdateReturnPolicyRequest(
    val id: String = "",
    val businessId: String = "",
    val returnWindowDays: Int? = null,
    val refundMethod: String? = null,
    val policyText: String? = null,
)
