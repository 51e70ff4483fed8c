/*
 * Request and response bodies for product calls. Every response has status, message and payload;
 * create and delete return the Product itself as payload, while update wraps it one level deeper
 * in UpdateProductPayload. Create and update use different field names for the same data, so
 * mapping a Product onto either one needs each name checked.
 */
package com.seldaro.core.feature.product.network

import com.seldaro.core.feature.product.model.Product
import kotlinx.serialization.Serializable

/**
 * Filters by business, store and category, and pages the result; page and pageSize are 0 unless
 * the caller sets them.
 */
@Serializable
data class RetrieveProductRequest(
    val businessId: String = "",
    val storeId: String = "",
    val categoryId: String = "",
    val page: Int = 0,
    val pageSize: Int = 0,
)

/**
 * payload is nullable, so a response without it decodes as null rather than an empty list.
 */
@Serializable
data class RetrieveProductResponse(val status: String = "", val message: String = "", val payload: List<Product>? = null)

/**
 * Field names differ from Product: productName, productDescription, subcategoryId,
 * inventoryQuantityManageSystem and hsnTaxCode. The service fields default to 1 concurrent
 * booking, 30 advance booking days and 24 cancellation hours rather than zero.
 */
@Serializable
data class CreateProductRequest(
    val productId: Long = 0,
    val productType: String = "",
    val vendorId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val categoryId: String = "",
    val subcategoryId: String = "",
    val productName: String = "",
    val minOrderQuantity: Long = 0,
    val productDescription: String = "",
    val inventoryQuantityManageSystem: Int = 0,
    val productPriceId: String = "",
    val productTypeEnum: String = "",
    val serviceDurationMinutes: Int = 0,
    val servicePricingModel: String = "",
    val serviceCategory: String = "",
    val requiresAppointment: Boolean = false,
    val maxConcurrentBookings: Int = 1,
    val advanceBookingDays: Int = 30,
    val cancellationPolicy: String = "",
    val cancellationHoursBefore: Int = 24,
    val homeServiceAvailable: Boolean = false,
    val serviceAreaRadiusKm: Double = 0.0,
    val sku: String = "",
    val barcode: String = "",
    val tags: List<String> = emptyList(),
    val brandId: String = "",
    val hsnTaxCode: String = "",
)

@Serializable
data class CreateProductResponse(val status: String = "", val message: String = "", val payload: Product? = null)

/**
 * Uses Product-style names except qty for quantity and priceId for productPriceId. No field is
 * nullable, so any property the caller leaves unset holds its default, not null.
 */
@Serializable
data class UpdateProductRequest(
    val id: String = "",
    val createdOn: Long = 0,
    val type: String = "",
    val createdBy: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val categoryId: String = "",
    val subCategoryId: String = "",
    val name: String = "",
    val qty: Long = 0,
    val description: String = "",
    val manageInventory: Int = 0,
    val priceId: String = "",
    val productType: String = "",
    val serviceDurationMinutes: Int = 0,
    val servicePricingModel: String = "",
    val serviceCategory: String = "",
    val requiresAppointment: Boolean = false,
    val maxConcurrentBookings: Int = 1,
    val advanceBookingDays: Int = 30,
    val cancellationPolicy: String = "",
    val cancellationHoursBefore: Int = 24,
    val homeServiceAvailable: Boolean = false,
    val serviceAreaRadiusKm: Double = 0.0,
    val sku: String = "",
    val barcode: String = "",
    val tags: List<String> = emptyList(),
    val brandId: String = "",
    val hsn: String = "",
)

/**
 * Holds the updated product one level below UpdateProductResponse.payload.
 */
@Serializable
data class UpdateProductPayload(val product: Product? = null)

@Serializable
data class UpdateProductResponse(val status: String = "", val message: String = "", val payload: UpdateProductPayload? = null)

@Serializable
data class DeleteProductRequest(val id: String = "")

@Serializable
data class DeleteProductResponse(val status: String = "", val message: String = "", val payload: Product? = null)

/**
 * Has only status and message, with no payload.
 */
@Serializable
data class BacklistProductResponse(val status: String = "", val message: String = "")
