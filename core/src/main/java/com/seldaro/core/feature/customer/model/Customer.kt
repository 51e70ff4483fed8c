/*
 * A customer of one business, identified by name and mobile number.
 */
package com.seldaro.core.feature.customer.model

import kotlinx.serialization.Serializable

@Serializable
data class Customer(
    val id: String = "",
    val name: String = "",
    val mobile: String = "",
    val businessId: String = "",
)
