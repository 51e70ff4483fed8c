/*
 * Request and reply bodies for product variants and variant groups, with four operations each:
 * retrieve by product and business, create, update, and delete by id. Every reply has status and
 * message text and a nullable payload. The payload holds one record, or a list for retrieve and
 * bulk create; delete replies use the same record-typed payload. Prices travel as Money and stock
 * as Long, matching ProductVariant.
 */
package com.seldaro.core.feature.variant.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.variant.model.ProductVariant
import com.seldaro.core.feature.variant.model.VariantGroup
import com.seldaro.core.feature.variant.model.VariantOption
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductVariantRequest(val productId: String = "", val businessId: String = "")

@Serializable
data class RetrieveProductVariantResponse(val status: String = "", val message: String = "", val payload: List<ProductVariant>? = null)

/**
 * Holds no isActive or id; bulk create instead sends whole ProductVariant values, which include
 * both.
 */
@Serializable
data class CreateProductVariantRequest(
    val productId: String = "",
    val sku: String = "",
    val options: List<VariantOption> = emptyList(),
    val price: Money = Money.ZERO,
    val quantity: Long = 0,
    val businessId: String = "",
)

@Serializable
data class CreateProductVariantResponse(val status: String = "", val message: String = "", val payload: ProductVariant? = null)

/**
 * Unlike single create, no businessId sits at top level; each variant carries its own.
 */
@Serializable
data class BulkCreateProductVariantRequest(val productId: String = "", val variants: List<ProductVariant> = emptyList())

@Serializable
data class BulkCreateProductVariantResponse(val status: String = "", val message: String = "", val payload: List<ProductVariant>? = null)

/**
 * Only price, quantity and isActive can change here; sku and options have no field.
 */
@Serializable
data class UpdateProductVariantRequest(
    val id: String = "",
    val price: Money? = null,
    val quantity: Long? = null,
    val isActive: Boolean? = null,
)

@Serializable
data class UpdateProductVariantResponse(val status: String = "", val message: String = "", val payload: ProductVariant? = null)

/**
 * Delete requests, for variants and groups alike, carry only the id.
 */
@Serializable
data class DeleteProductVariantRequest(val id: String = "")

@Serializable
data class DeleteProductVariantResponse(val status: String = "", val message: String = "", val payload: ProductVariant? = null)

@Serializable
data class RetrieveVariantGroupRequest(val productId: String = "", val businessId: String = "")

@Serializable
data class RetrieveVariantGroupResponse(val status: String = "", val message: String = "", val payload: List<VariantGroup>? = null)

@Serializable
data class CreateVariantGroupRequest(
    val productId: String = "",
    val name: String = "",
    val values: List<String> = emptyList(),
    val businessId: String = "",
)

@Serializable
data class CreateVariantGroupResponse(val status: String = "", val message: String = "", val payload: VariantGroup? = null)

/**
 * Carries only name and values, both nullable, and no businessId.
 */
@Serializable
data class UpdateVariantGroupRequest(val id: String = "", val name: String? = null, val values: List<String>? = null)

@Serializable
data class UpdateVariantGroupResponse(val status: String = "", val message: String = "", val payload: VariantGroup? = null)

@Serializable
data class DeleteVariantGroupRequest(val id: String = "")

@Serializable
data class DeleteVariantGroupResponse(val status: String = "", val message: String = "", val payload: VariantGroup? = null)
