/*
 * Serializable product records: a full Product, plus two narrow pairs that tie a product id to
 * only a stock quantity or only a barcode. Every property has a default, so decoding fills in any
 * key the input leaves out.
 */
package com.seldaro.core.feature.product.model

import kotlinx.serialization.Serializable

@Serializable
data class Product(
    val id: String = "",
    val productId: Long? = null,
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val categoryId: String = "",
    val subCategoryId: String = "",
    val productPriceId: String = "",
    val quantity: Long = 0,
    val manageInventory: Int = 0,
    val type: String = "",
    val productType: String = "",
    val sku: String = "",
    val barcode: String = "",
    val tags: List<String> = emptyList(),
    val brandId: String = "",
    val hsn: String = "",
    val createdBy: String = "",
)

/**
 * Here productId is a String, while Product.productId is a nullable Long.
 */
@Serializable
data class ProductStock(val productId: String = "", val quantity: Long = 0)

@Serializable
data class ProductBarcode(val productId: String = "", val barcode: String = "")
