/*
 * Request and response shapes for bin assignments: create, update, delete, fetch one by id, and
 * list by location or by product. Each response wraps status, message and a nullable BinAssignment
 * payload.
 */
package com.seldaro.core.feature.inventory.location.network

import com.seldaro.core.feature.inventory.location.model.BinAssignment
import kotlinx.serialization.Serializable

@Serializable
data class CreateBinAssignmentRequest(
    val locationId: String = "",
    val productId: String = "",
    val quantity: Long = 0,
    val isPrimary: Int = 0,
)

@Serializable
data class CreateBinAssignmentResponse(val status: String = "", val message: String = "", val payload: BinAssignment? = null)

/**
 * Only id has a non-null default; quantity and isPrimary default to null, unlike the create
 * request where they default to 0.
 */
@Serializable
data class UpdateBinAssignmentRequest(val id: String = "", val quantity: Long? = null, val isPrimary: Int? = null)

@Serializable
data class UpdateBinAssignmentResponse(val status: String = "", val message: String = "", val payload: BinAssignment? = null)

@Serializable
data class DeleteBinAssignmentRequest(val id: String = "")

@Serializable
data class DeleteBinAssignmentResponse(val status: String = "", val message: String = "", val payload: BinAssignment? = null)

@Serializable
data class RetrieveBinAssignmentRequest(val id: String = "")

@Serializable
data class RetrieveBinAssignmentResponse(val status: String = "", val message: String = "", val payload: BinAssignment? = null)

@Serializable
data class RetrieveBinAssignmentsByLocationRequest(val locationId: String = "")

@Serializable
data class RetrieveBinAssignmentsByProductRequest(val productId: String = "")

/**
 * The one response here with a list payload; there is no separate type per lookup, so by-location
 * and by-product retrievals can share it.
 */
@Serializable
data class RetrieveBinAssignmentsResponse(val status: String = "", val message: String = "", val payload: List<BinAssignment>? = null)
