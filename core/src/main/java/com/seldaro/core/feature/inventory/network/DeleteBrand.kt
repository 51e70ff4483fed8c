/*
 * Delete-by-id exchange for a brand; the response's payload is a nullable Brand, null when the
 * field is absent.
 */
package com.seldaro.core.feature.inventory.network

import com.seldaro.core.feature.inventory.brand.model.Brand
import kotlinx.serialization.Serializable

@Serializable
data class DeleteBrandRequest(val id: String = "")

@Serializable
data class DeleteBrandResponse(val status: String = "", val message: String = "", val payload: Brand? = null)
