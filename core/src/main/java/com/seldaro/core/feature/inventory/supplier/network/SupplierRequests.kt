/*
 * Request and response shapes for listing, creating, updating and deleting suppliers; each
 * response wraps status, message and a nullable Supplier payload, a list for retrieval.
 */
package com.seldaro.core.feature.inventory.supplier.network

import com.seldaro.core.feature.inventory.supplier.model.Supplier
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSupplierRequest(val businessId: String = "", val storeId: String = "")

@Serializable
data class RetrieveSupplierResponse(val status: String = "", val message: String = "", val payload: List<Supplier>? = null)

@Serializable
data class CreateSupplierRequest(
    val name: String = "",
    val email: String = "",
    val phone: String = "",
    val businessId: String = "",
    val storeId: String = "",
)

@Serializable
data class CreateSupplierResponse(val status: String = "", val message: String = "", val payload: Supplier? = null)

/**
 * Only id has a non-null default; name, email and phone default to null, and the business and
 * store scope is absent.
 */
@Serializable
data class UpdateSupplierRequest(
    val id: String = "",
    val name: String? = null,
    val email: String? = null,
    val phone: String? = null,
)

@Serializable
data class UpdateSupplierResponse(val status: String = "", val message: String = "", val payload: Supplier? = null)

/**
 * Delete names the supplier by id only.
 */
@Serializable
data class DeleteSupplierRequest(val id: String = "")

@Serializable
data class DeleteSupplierResponse(val status: String = "", val message: String = "", val payload: Supplier? = null)
