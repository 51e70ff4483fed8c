package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.storefront.model.ProductListItem
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Product listing entry as received over the network.
 *
 * Decoded into the client-side domain model via [toModel].
 */
@Serializable
data class StorefrontProductWire(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    @SerialName("imageUrl")
    val imageUrl: String = "",
    val price: Double = 0.0,
    @SerialName("salePrice")
    val salePrice: Double = 0.0,
    @SerialName("currencySymbol")
    val currencySymbol: String = "",
    @SerialName("storeId")
    val storeId: String = "",
    @SerialName("storeName")
    val storeName: String = "",
    val category: String = "",
    @SerialName("inStock")
    val inStock: Boolean = true,
    val rating: Double = 0.0,
) {
    /** Maps to the domain model, converting prices to [Money]. */
    fun toModel(): ProductListItem =
        ProductListItem(
            id = id,
            name = name,
            description = description,
            imageUrl = imageUrl,
            price = Money.fromDouble(price),
            salePrice = Money.fromDouble(salePrice),
            currency = currencySymbol,
            storeId = storeId,
            storeName = storeName,
            category = category,
            inStock = inStock,
            rating = rating,
        )
}
