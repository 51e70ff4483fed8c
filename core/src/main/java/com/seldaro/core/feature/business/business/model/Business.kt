/*
 * A business account with contact details, a GST number and its address referenced by id.
 */
package com.seldaro.core.feature.business.business.model

import kotlinx.serialization.Serializable

@Serializable
data class Business(
    val id: String = "",
    val name: String = "",
    val mobile: String = "",
    val dialCode: String = "",
    val emailId: String = "",
    val gstNumber: String = "",
    val addressId: String = "",
)
