/*
 * Request and response shapes for listing, creating and updating tags; each response wraps status,
 * message and a nullable Tag payload, a list for retrieval.
 */
package com.seldaro.core.feature.inventory.tag.network

import com.seldaro.core.feature.inventory.tag.model.Tag
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveTagRequest(val businessId: String = "", val storeId: String = "")

@Serializable
data class RetrieveTagResponse(val status: String = "", val message: String = "", val payload: List<Tag>? = null)

@Serializable
data class CreateTagRequest(
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
)

@Serializable
data class CreateTagResponse(val status: String = "", val message: String = "", val payload: Tag? = null)

/**
 * Same fields as creation plus id, which here is a non-null string although Tag.id is nullable.
 */
@Serializable
data class UpdateTagRequest(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
)

@Serializable
data class UpdateTagResponse(val status: String = "", val message: String = "", val payload: Tag? = null)
