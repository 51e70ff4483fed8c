/*
 * Read-only exchange for restock alerts, scoped by businessId only, with a nullable list of
 * RestockAlert as payload.
 */
package com.seldaro.core.feature.inventory.restock.network

import com.seldaro.core.feature.inventory.restock.model.RestockAlert
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveRestockAlertRequest(val businessId: String = "")

@Serializable
data class RetrieveRestockAlertResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<RestockAlert>? = null,
)
